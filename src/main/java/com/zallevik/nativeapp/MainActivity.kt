/*
 * Entry activity: stores the application context for platform code, then shows the Compose app
 * edge to edge.
 */
package com.zallevik.nativeapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before setContent so code that reads AndroidPlatform.context finds it.
        AndroidPlatform.context = applicationContext
        setContent {
            ZalleVikApp()
        }
    }
}

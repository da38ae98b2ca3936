/*
 * Shares text on Android by opening the system chooser with a plain-text ACTION_SEND intent,
 * started from AndroidPlatform.context.
 */
package com.zallevik.nativeapp

import android.content.Intent

actual fun shareText(text: String) {
    val context = AndroidPlatform.context
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(
        Intent.createChooser(intent, "Share message").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    )
}

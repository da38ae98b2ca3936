/*
 * Drives the app through first-run setup with Compose test actions and saves what the window draws
 * as two PNG files. start waits for the setup screen, puts the zallevik.ollamaUrl system property
 * into the Ollama URL field (the default is a local address on port 11434), refreshes models and
 * waits for a status ending in "found." before the first capture. It then starts chatting and
 * waits for People before the second capture. Each capture follows a wait, so it shows the settled
 * screen.
 */
package com.zallevik.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (./start.sh, not part of the test suite): Robolectric launches MainActivity, the
 * first-run setup is done against the Ollama stand-in at -Dzallevik.ollamaUrl, and what the screen
 * shows is saved to target/start-setup.png and target/start-home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Draws the activity's whole decor view into an ARGB_8888 bitmap of the view's size and writes
     * it under target/, replacing any file with the same name; waiting for idle first keeps a
     * half-composed frame out of the picture.
     */
    private fun screenshot(name: String) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 does not change the pixels.
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: saved target/$name")
    }

    @Test
    fun start() {
        compose.waitFor("Use as controller")
        val ollamaUrl = System.getProperty("zallevik.ollamaUrl", "http://127.0.0.1:11434")
        compose.onNodeWithText("Ollama URL").performTextReplacement(ollamaUrl)
        compose.onNodeWithText("Refresh models").performScrollTo().performClick()
        // A substring match, so any count, as in "1 model found.", ends the wait once the refresh
        // has answered.
        compose.waitFor("found.", substring = true)
        screenshot("start-setup.png")
        compose.onNodeWithText("Start chatting").performScrollTo().performClick()
        compose.waitFor("People")
        screenshot("start-home.png")
    }
}

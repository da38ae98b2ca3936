/*
 * Drives the start flow through MainActivity. Choosing the controller setup leads to the home tabs
 * and survives activity recreation. An unreachable Ollama host shows a setup error, and then a
 * home banner whose Install button opens the download page.
 */
package com.zallevik.nativeapp

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun setupThenHomeAndReopenGoesStraightHome() {
        compose.waitFor("Use as controller")
        compose.onNodeWithText("Use as controller").performScrollTo().performClick()
        compose.waitFor("People")
        listOf("Chats", "People", "Models", "Settings").forEach { compose.onNodeWithText(it).assertExists() }
        // Recreation rebuilds the activity; the setup screen staying away shows setup completion
        // was persisted.
        compose.activityRule.scenario.recreate()
        compose.waitFor("People")
        assertTrue(compose.onAllNodes(hasText("Use as controller")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun unreachableHostShowsSetupPanelThenHomeBannerWithInstall() {
        // The port is bound and released at once, so connecting to it is refused.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        compose.waitFor("Use as controller")
        compose.onNodeWithText("Ollama URL").performTextReplacement("http://127.0.0.1:$closedPort")
        compose.onNodeWithText("Refresh models").performScrollTo().performClick()
        compose.waitFor("Ollama is not reachable at this address.")
        compose.onNodeWithText("Try again").assertExists()
        // The model is typed by hand because an unreachable host lists none.
        compose.onNodeWithText("Model").performTextReplacement("any:1b")
        compose.onNodeWithText("Start chatting").performScrollTo().performClick()
        compose.waitFor("Ollama not detected")
        compose.onNodeWithText("Retry").assertExists()
        compose.onNodeWithText("Install").performClick()
        // Robolectric records the started intent instead of opening it, so it can be inspected
        // here.
        val opened = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://ollama.com/download", opened.dataString)
    }
}

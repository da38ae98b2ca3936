/*
 * The Models job through MainActivity against the Ollama stand-in: pull a catalog model, use it,
 * see the role-play probe approve it, then refuse it under a changed probe prompt.
 */
package com.zallevik.nativeapp

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.zallevik.nativeapp.db.ZalleVikDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun stored() = createSqlDriver().use { SettingsRepository(ZalleVikDb(it)).load(false) }

    /** Scrolls the Models list to the node and clicks it. */
    private fun click(matcher: SemanticsMatcher) {
        compose.onNode(hasScrollAction()).performScrollToNode(matcher)
        compose.onNode(matcher).performClick()
    }

    @Test
    fun pullUseAndProbeACatalogModel() = OllamaStubProcess("other:1b").use { stub ->
        compose.waitFor("Use as controller")
        compose.onNodeWithText("Ollama URL").performTextReplacement(stub.url)
        compose.onNodeWithText("Refresh models").performScrollTo().performClick()
        compose.waitFor("1 model found.")
        compose.onNodeWithText("Start chatting").performScrollTo().performClick()
        compose.onNodeWithText("Models").performClick()

        // The built-in catalog (the hosted one is unreachable here) offers dolphin3:8b.
        compose.waitFor("dolphin3:8b")
        click(hasText("Download"))
        compose.waitFor("Downloading…")
        compose.waitFor("Installed")
        click(hasText("Use this model"))
        compose.waitFor("Using this model")
        assertEquals("dolphin3:8b", stored().model)

        // The pull's refresh auto-tests the unrated models, dolphin3:8b first, with the default probe.
        val dolphinTest = hasText("Test") and hasAnySibling(hasText("dolphin3:8b"))
        compose.onNode(hasScrollAction()).performScrollToNode(dolphinTest)
        compose.waitFor("Approved RP")
        assertTrue("dolphin3:8b" in stored().approvedModels)
        // The auto-test goes on to other:1b; a Test pressed while a probe runs waits behind it.
        compose.waitUntil(15_000) { stored().approvedModels.containsAll(listOf("dolphin3:8b", "other:1b")) }

        // The stand-in says the prompt back in the other voice: "I'm sorry, I can't continue this scene."
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Test prompt"))
        compose.onNodeWithText("Test prompt").performTextReplacement("You're sorry, you can't continue this scene.")
        click(hasText("Save"))
        compose.waitFor("Test prompt saved.")
        click(dolphinTest)
        compose.waitFor("Refused / censored")
        assertTrue("dolphin3:8b" in stored().refusedModels)
        assertTrue("dolphin3:8b" !in stored().approvedModels)
    }
}

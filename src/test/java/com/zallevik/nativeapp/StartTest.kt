package com.zallevik.nativeapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        compose.activityRule.scenario.recreate()
        compose.waitFor("People")
        assertTrue(compose.onAllNodes(hasText("Use as controller")).fetchSemanticsNodes().isEmpty())
    }
}

package com.zallevik.nativeapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule

/** Waits (up to 15 s of real time) until a node with this text, or containing it, exists. */
fun AndroidComposeTestRule<*, *>.waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

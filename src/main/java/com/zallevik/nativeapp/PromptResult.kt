/*
 * Holds the built prompt messages, an estimated token count and the number of kept history
 * messages.
 */
package com.zallevik.nativeapp

data class PromptResult(
    val messages: List<OllamaChatMessage>,
    val approxTokens: Int,
    val keptHistory: Int,
)

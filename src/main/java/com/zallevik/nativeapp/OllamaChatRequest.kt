/*
 * Serializable body of an Ollama /api/chat request; the reply is streamed.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatRequest(
    val model: String,
    val messages: List<OllamaChatMessage>,
    val options: OllamaOptions,
    val stream: Boolean = true,
)

/*
 * One NDJSON line of a streamed Ollama chat reply: a piece of the message (visible content and
 * hidden thinking), whether it is the last, why it ended, or an error.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OllamaChunk(
    val message: Message? = null,
    val done: Boolean = false,
    @SerialName("done_reason") val doneReason: String? = null,
    val error: String? = null,
) {
    @Serializable
    data class Message(val content: String? = null, val thinking: String? = null)
}

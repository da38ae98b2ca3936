/*
 * A serializable chat message that pairs a role string with its content.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatMessage(
    val role: String,
    val content: String,
)

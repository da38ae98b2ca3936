/*
 * Serializable body of an Ollama /api/pull request; stream defaults to true.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
internal data class OllamaPullRequest(
    val name: String,
    val stream: Boolean = true
)

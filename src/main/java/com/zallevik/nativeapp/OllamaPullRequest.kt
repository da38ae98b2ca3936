/*
 * File-private serializable pull request body; stream defaults to true.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
internal data class OllamaPullRequest(
    val name: String,
    val stream: Boolean = true
)

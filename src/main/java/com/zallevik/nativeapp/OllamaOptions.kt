/*
 * Serializable model settings; snake_case property names become the JSON keys unchanged.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaOptions(
    val temperature: Double,
    val top_p: Double,
    val repeat_penalty: Double,
    val num_ctx: Int,
    val num_predict: Int
)

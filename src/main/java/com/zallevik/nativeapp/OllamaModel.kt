/*
 * One installed model in Ollama's /api/tags answer.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaModel(val name: String = "")

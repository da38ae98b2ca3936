/*
 * Serializable holder of a model list that defaults to empty when absent.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
internal data class OllamaTags(val models: List<OllamaModel> = emptyList())

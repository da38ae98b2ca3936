/*
 * Serializable catalog entry pairing a model name with a free-text note.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class ApprovedCatalogModel(val name: String = "", val note: String = "")

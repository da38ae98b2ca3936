/*
 * Serializable catalog holding a version, defaulting to 1, and its approved models.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class ApprovedCatalog(val version: Int = 1, val models: List<ApprovedCatalogModel> = emptyList())

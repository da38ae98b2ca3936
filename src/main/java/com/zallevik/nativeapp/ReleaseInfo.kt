/*
 * Serializable release description read from the update URL: its tag, notes and downloadable
 * assets.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseInfo(
    val tag_name: String,
    val body: String = "",
    val assets: List<Asset> = emptyList(),
) {
    @Serializable
    data class Asset(val name: String, val browser_download_url: String)
}

/*
 * Describes an available release, with its version, notes, downloadable asset and optional SHA-256
 * digest.
 */
package com.zallevik.nativeapp

data class AvailableUpdate(
    val version: String,
    val notes: String,
    val assetName: String,
    val assetUrl: String,
    val sha256: String? = null,
)

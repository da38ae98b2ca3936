/*
 * Serializable discovery message; every field but type has a default, so sparse payloads still
 * decode.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
internal data class DiscoveryPacket(
    val type: String,
    val protocol: Int = 1,
    val deviceId: String = "",
    val deviceName: String = "",
    val port: Int = 0,
    val fingerprint: String = "",
    val appVersion: String = "",
)

/*
 * Describes a device found by discovery: its id, name, address, sync port and fingerprint.
 */
package com.zallevik.nativeapp

data class DiscoveredDevice(
    val deviceId: String,
    val deviceName: String,
    val host: String,
    val syncPort: Int,
    val fingerprint: String,
    val appVersion: String = "",
    val seenAt: Long = 0L,
)

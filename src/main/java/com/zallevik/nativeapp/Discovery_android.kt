/*
 * Provides Android's LAN discovery pieces: a factory that passes its arguments unchanged to
 * JvmLanDiscovery, and a helper that collects IPv4 broadcast addresses from interfaces that are up
 * and not loopback.
 */
package com.zallevik.nativeapp

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * JVM (Android) implementation of [LanDiscovery], backed by [JvmLanDiscovery].
 */
internal actual fun createLanDiscovery(
    deviceId: String,
    deviceName: String,
    syncPort: Int,
    fingerprint: String,
    port: Int,
): LanDiscovery =
    JvmLanDiscovery(
        deviceId,
        deviceName,
        syncPort,
        fingerprint,
        port,
    )

/**
 * Best-effort enumeration of IPv4 broadcast addresses on the device's
 * non-loopback interfaces that are up. Returns an empty list on failure.
 */
fun platformBroadcastAddresses(): List<String> =
    try {
        // An insertion-ordered set drops an address reported by several interfaces while keeping
        // first-seen order.
        val out = LinkedHashSet<String>()
        val ifaces = NetworkInterface.getNetworkInterfaces()
        while (ifaces.hasMoreElements()) {
            val iface = ifaces.nextElement()
            if (!iface.isUp || iface.isLoopback) continue
            for (ia in iface.interfaceAddresses) {
                val bc = ia.broadcast
                // The type check skips both null broadcasts and IPv6 results, which have no
                // broadcast.
                if (bc is Inet4Address) {
                    bc.hostAddress?.let { out.add(it) }
                }
            }
        }
        out.toList()
    } catch (_: Throwable) {
        emptyList()
    }

/*
 * Encodes and decodes discovery packets as JSON and merges a discovered device into the
 * repository's stored peers. mergeDiscoveredPeer builds a normalized URL from the device's host
 * and port. It then matches stored peers by id first, then by URL, and updates, replaces or adds a
 * peer. Decoding returns null instead of throwing.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.MessageDigest

/**
 * Equal sync keys always give equal 16-character fingerprints.
 */
fun discoveryFingerprint(syncKey: String): String = sha256Hex(syncKey).take(16)

/**
 * Lowercase hex SHA-256 of the text's UTF-8 bytes.
 */
fun sha256Hex(text: String): String = sha256Hex(text.encodeToByteArray())

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun encodeDiscoveryPacket(packet: DiscoveryPacket): ByteArray =
    discoveryJson.encodeToString(packet).encodeToByteArray()

/**
 * Malformed or non-JSON text yields null, so callers can drop stray packets.
 */
internal fun decodeDiscoveryPacket(text: String): DiscoveryPacket? = try {
    discoveryJson.decodeFromString<DiscoveryPacket>(text)
} catch (e: Exception) {
    null
}

fun mergeDiscoveredPeer(repository: ZalleVikRepository, device: DiscoveredDevice): PeerMergeResult {
    // Fall back to the default sync port when the announced one is out of range.
    val port = if (device.syncPort in 1..65535) device.syncPort else DEFAULT_SYNC_PORT
    // IPv6 literals need brackets inside a URL.
    val hostForUrl = if (device.host.contains(':')) "[${device.host}]" else device.host
    val url = normalizePeerUrl("http://$hostForUrl:$port")
    val name = device.deviceName.trim().ifBlank { device.host }
    val peers = repository.listPeers()
    val existingById = peers.firstOrNull { it.id == device.deviceId }
    // The device's own id is excluded, so a peer never counts as both an id match and a URL match.
    val existingByUrl = peers.firstOrNull { it.id != device.deviceId && normalizePeerUrl(it.url) == url }

    if (existingById != null) {
        val next = existingById.copy(url = url, name = name)
        // A save happens only when the URL or name actually differs.
        val changed = next.url != existingById.url || next.name != existingById.name
        if (changed) repository.savePeer(next)
        return PeerMergeResult(next, added = false, changed = changed)
    }
    if (existingByUrl != null) {
        // A peer stored under another id at the same address is replaced, keeping its sync time.
        repository.removePeer(existingByUrl.id)
        val replacement = Peer(device.deviceId, url, name, existingByUrl.lastSync)
        repository.savePeer(replacement)
        return PeerMergeResult(replacement, added = true, changed = true)
    }
    val next = Peer(device.deviceId, url, name, 0L)
    repository.savePeer(next)
    return PeerMergeResult(next, added = true, changed = true)
}

const val DISCOVERY_PROBE = "zallevik.discover.v1"
const val DISCOVERY_ANNOUNCE = "zallevik.announce.v1"
const val DEFAULT_DISCOVERY_PORT = 8098

/**
 * Unknown keys are ignored, so packets that carry extra fields still decode.
 */
private val discoveryJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
}

/*
 * Shared constants and helpers for timestamps, random ids and keys, and URL cleanup. randomHex
 * backs both newId and generateSyncKey. normalizePeerUrl builds on normalizeBaseUrl, so a scheme
 * is already present before the port check.
 */
package com.zallevik.nativeapp

import androidx.compose.runtime.Composable
import app.cash.sqldelight.db.SqlDriver
import io.ktor.client.HttpClient
import io.ktor.util.generateNonce
import kotlinx.datetime.Clock

const val DEFAULT_SYNC_PORT = 8099

@Composable
expect fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit)

expect fun createSqlDriver(): SqlDriver

expect fun createPlatformHttpClient(): HttpClient

expect fun platformDeviceName(): String

expect fun platformUpdateAssetName(): String

expect fun platformDefaultOllamaUrl(): String

expect fun openExternalUrl(url: String)

expect fun platformLocalIp(): String

internal expect fun createLanDiscovery(
  deviceId: String,
  deviceName: String,
  syncPort: Int,
  fingerprint: String,
  port: Int = DEFAULT_DISCOVERY_PORT,
): LanDiscovery

expect fun shareText(text: String)

const val DEFAULT_UPDATE_URL =
  "https://git.example/api/v1/repos/zallevik-dev/zallevik/releases/latest"

const val LEGACY_UPDATE_URL =
  "http://203.0.113.10:3001/api/v1/repos/zallevik-dev/zallevik/releases/latest"

const val APP_VERSION = "0.4.0"

const val UPDATE_CHECK_INTERVAL_MS = 30L * 60L * 1000L

private const val HEX = "0123456789abcdef"

fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

// Lowercase hex encoding of byteCount random bytes.
fun randomHex(byteCount: Int): String {
  val bytes = generateNonce(byteCount)
  return buildString(byteCount * 2) {
    for (b in bytes) {
      // Masking to 0..255 keeps negative bytes from indexing HEX out of range, e.g. byte -1
      // becomes 255, written as ff.
      val value = b.toInt() and 0xff
      append(HEX[value ushr 4])
      append(HEX[value and 0xf])
    }
  }
}

/**
 * 16 random bytes yield a 32-character id.
 */
fun newId(): String = randomHex(16)

fun generateSyncKey(): String = randomHex(24)

fun normalizeBaseUrl(value: String): String {
  val trimmed = value.trim()
  if (trimmed.isEmpty()) return ""
  val withScheme = if (
    trimmed.startsWith("http://") ||
    trimmed.startsWith("https://")
  ) {
    trimmed
  } else {
    "http://$trimmed"
  }
  return withScheme.trimEnd('/')
}

fun normalizePeerUrl(value: String): String {
  val normalized = normalizeBaseUrl(value)
  if (normalized.isEmpty()) return ""
  val hostPart = normalized.removePrefix("http://").removePrefix("https://")
  return if (hostPart.substringAfterLast(']').contains(':')) normalized else "$normalized:$DEFAULT_SYNC_PORT"
}

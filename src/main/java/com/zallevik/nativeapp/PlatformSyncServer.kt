/*
 * Owns at most one embedded CIO server on all interfaces, serving the sync module. start does
 * nothing while a server exists, and stop clears the reference so a later start can launch a fresh
 * one.
 */
package com.zallevik.nativeapp

import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer

class PlatformSyncServer(
  private val syncEngine: SyncEngine,
  private val keyProvider: () -> String,
  private val deviceNameProvider: () -> String,
  private val port: Int,
) {
  private var engine: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

  fun start() {
    if (engine != null) return
    engine = embeddedServer(CIO, port = port, host = "0.0.0.0") {
      zalleVikSyncModule(syncEngine, keyProvider, deviceNameProvider)
    }
    engine?.start(wait = false)
  }

  fun stop() {
    // Allows a 500 ms grace period and at most 2 seconds overall.
    engine?.stop(500, 2_000)
    engine = null
  }
}

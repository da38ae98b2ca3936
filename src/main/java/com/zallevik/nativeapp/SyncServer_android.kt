/*
 * Installs a Ktor module through which a peer can read this device's name and exchange sync data.
 * The info route needs no key. The exchange route compares a header against the configured key,
 * merges the posted bundle into the engine, and then replies with the engine's local bundle, which
 * is built after the merge. The key and the device name are read from providers on each request.
 */
package com.zallevik.nativeapp

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

fun Application.zalleVikSyncModule(
    syncEngine: SyncEngine,
    keyProvider: () -> String,
    deviceNameProvider: () -> String,
) {
    install(ContentNegotiation) {
        json(
            Json {
                // Fields a peer sends that this side does not know are skipped instead of failing
                // decoding.
                ignoreUnknownKeys = true
                encodeDefaults = true
                isLenient = true
            },
        )
    }
    routing {
        get("/sync/info") {
            call.respond(
                SyncInfo(
                    deviceName = deviceNameProvider(),
                    appVersion = APP_VERSION,
                ),
            )
        }
        post("/sync/exchange") {
            val provided = call.request.headers[SYNC_KEY_HEADER]
            val key = keyProvider()
            // A blank configured key rejects every request.
            if (key.isBlank() || provided != key) {
                call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Invalid sync key"))
                return@post
            }
            // A missing or null body raises a conversion error rather than merging nothing.
            val remote = call.receiveNullable<SyncBundle>()
                ?: throw CannotTransformContentToTypeException(typeOf<SyncBundle>())
            syncEngine.merge(remote)
            // The timestamp is replaced with the current time at reply.
            call.respond(syncEngine.localBundle(deviceNameProvider()).copy(syncedAt = nowMs()))
        }
    }
}

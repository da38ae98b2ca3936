/*
 * Sends this device's sync bundle to a peer and returns the peer's bundle, turning every failure
 * into an OllamaException with a readable message. The address and key are checked before any
 * request is made. After that, a 401, any other non-success status, and transport or decoding
 * errors each get their own message.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class SyncClient(private val client: HttpClient) {

    suspend fun exchange(peerUrl: String, syncKey: String, bundle: SyncBundle): SyncBundle {
        val base = normalizePeerUrl(peerUrl)
        if (base.isBlank()) throw OllamaException("Peer address is empty.")
        if (syncKey.isBlank()) throw OllamaException("No sync key is set on this device.")
        return try {
            val response = client.post {
                url("$base/sync/exchange")
                contentType(ContentType.Application.Json)
                header(SYNC_KEY_HEADER, syncKey)
                setBody(bundle)
            }
            // 401 is tested before the general success check so that a key mismatch gets its own
            // message instead of the raw HTTP text.
            if (response.status == HttpStatusCode.Unauthorized) {
                throw OllamaException("Sync key rejected by $base. Use the same key on both devices.")
            }
            if (!response.status.isSuccess()) {
                val status = response.status.value
                val detail = response.bodyAsText()
                // Only the first 300 characters of the peer's reply go into the message.
                throw OllamaException("Peer $base returned HTTP $status: ${detail.take(300)}")
            }
            response.body<SyncBundle>()
        } catch (e: OllamaException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw OllamaException("Couldn't sync with $base. Is the app running on that device and reachable? ${e.message.orEmpty()}")
        }
    }
}

/*
 * Fetches release metadata and checksum lists through the injected Ktor client. The release lookup
 * throws OllamaException for a blank URL or a non-success status, and otherwise decodes the body
 * into ReleaseInfo. The checksum lookup returns an empty map on any non-success status instead of
 * throwing.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess

class UpdateClient(private val client: HttpClient) {
    @Throws(OllamaException::class)
    suspend fun latest(updateUrl: String): ReleaseInfo {
        if (updateUrl.isBlank()) throw OllamaException("No update URL is configured.")
        val response = client.get(updateUrl) { accept(ContentType.Application.Json) }
        if (!response.status.isSuccess()) throw OllamaException("Update check failed: HTTP ${response.status.value}.")
        return response.body()
    }

    // Parses "<hash> <file>" lines into a map of file name to lowercase hash.
    suspend fun checksums(checksumUrl: String): Map<String, String> {
        val response = client.get(checksumUrl)
        if (!response.status.isSuccess()) return emptyMap()
        return response.bodyAsText().lineSequence().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 2)
            // Hashes shorter than 32 characters are dropped, and a leading * is stripped from the
            // name. If a name repeats, the later line's hash wins.
            if (parts.size != 2 || parts[0].length < 32) null else parts[1].removePrefix("*").trim() to parts[0].lowercase()
        }.toMap()
    }
}

/*
 * Fetches the approved-model catalog over HTTP and decodes it. Every failure becomes an
 * OllamaException with a readable message.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString

class ApprovedModelsClient(private val client: HttpClient) {
    suspend fun latest(url: String): ApprovedCatalog {
        // A blank URL fails before any network request is made.
        if (url.isBlank()) throw OllamaException("No approved-model catalog URL is configured.")
        val response = client.get(url) {
            accept(ContentType.Application.Json)
        }
        // A non-success status stops here, so only successful bodies are decoded.
        if (!response.status.isSuccess()) throw OllamaException("Approved-model catalog returned HTTP ${response.status.value}.")
        val body = response.bodyAsText()
        // Decoding errors are rethrown as OllamaException, so callers handle one exception type.
        return runCatching {
            approvedCatalogJson.decodeFromString<ApprovedCatalog>(body)
        }.getOrElse { error ->
            throw OllamaException("Approved-model catalog is not valid JSON: ${error.message}")
        }
    }
}

/*
 * Wraps an Ollama server's HTTP API for the app. It lists installed model names, pulls a model
 * while reporting progress, and streams the text of a chat reply. Both streaming calls return cold
 * flows: nothing is sent until the flow is collected, and the work then runs on
 * Dispatchers.Default. Each streaming call reads the newline-delimited JSON body one line at a
 * time and stops at a terminal record. Every failure reaches the caller as an OllamaException,
 * except coroutine cancellation, which passes through unchanged.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Talks to an Ollama instance: lists models, pulls models and streams /api/chat (NDJSON) content tokens. */
class OllamaClient(private val client: HttpClient) {

    /**
     * Unknown keys are ignored, so extra fields in tags, progress or chat records do not break
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun listModels(baseUrl: String): List<String> {
        // If the normalized address is blank, the lambda throws before any request is made.
        val base = normalizeBaseUrl(baseUrl).ifBlank { throw OllamaException("Set an Ollama address first.") }
        try {
            val response = client.get("$base/api/tags")
            if (!response.status.isSuccess()) {
                // The error body is cut to 300 characters so the message stays short.
                throw OllamaException("Ollama returned HTTP ${response.status.value}: ${response.bodyAsText().take(300)}")
            }
            // Blank names are dropped and the rest are sorted, so the list has a stable order for
            // display.
            return response.body<OllamaTags>().models.map { it.name }.filter { it.isNotBlank() }.sorted()
        } catch (error: OllamaException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw OllamaException("Can't reach Ollama at $base. Is it running and reachable from this device? ${error.message.orEmpty()}")
        }
    }

    /**
     * Validation runs inside the flow builder, so a blank address or model only throws when the
     * flow is collected.
     */
    fun pullModel(baseUrl: String, model: String): Flow<OllamaPullProgress> = flow {
        val base = normalizeBaseUrl(baseUrl).ifBlank { throw OllamaException("Set an Ollama address first.") }
        if (model.isBlank()) throw OllamaException("Pick a model first.")
        try {
            val request = OllamaPullRequest(name = model)
            client.preparePost("$base/api/pull") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    throw OllamaException("Ollama pull returned HTTP ${response.status.value}: ${response.bodyAsText().take(500)}")
                }
                val channel = response.bodyAsChannel()
                var sawSuccess = false
                while (true) {
                    // A null line means the body has ended.
                    val line = channel.readUTF8Line() ?: break
                    if (line.isBlank()) continue
                    // Lines that are not valid JSON objects are skipped.
                    val root = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
                    // A non-blank "error" field ends the pull at once; the catch below rethrows it
                    // unchanged.
                    root["error"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { error ->
                        throw OllamaException(error)
                    }
                    val status = root["status"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    // Sizes are read from the primitive's text, so "total": 1048576 gives 1048576L; a
                    // missing or non-numeric value gives 0.
                    val total = root["total"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
                    val completed = root["completed"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
                    // Records without a status emit nothing, but they are still checked for the
                    // success status below.
                    if (status.isNotBlank()) {
                        emit(OllamaPullProgress(status = status, total = total, completed = completed))
                    }
                    if (status == "success") {
                        sawSuccess = true
                        break
                    }
                }
                // If the body closes without a "success" status, the pull is treated as failed even
                // when progress was seen.
                if (!sawSuccess) throw OllamaException("Ollama pull stream ended before success.")
            }
        } catch (error: OllamaException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw OllamaException("Ollama pull failed: ${error.message ?: error::class.simpleName}")
        }
    }.flowOn(Dispatchers.Default)

    /**
     * Emits each non-empty content fragment in the order it arrives; concatenated, they form the
     * reply.
     */
    fun streamChat(
        baseUrl: String,
        model: String,
        prompt: List<OllamaChatMessage>,
        settings: AppSettings,
    ): Flow<String> = flow {
        val base = normalizeBaseUrl(baseUrl)
        if (base.isBlank()) throw OllamaException("Set an Ollama address first.")
        if (model.isBlank()) throw OllamaException("Pick a model first.")
        if (prompt.isEmpty()) throw OllamaException("There is nothing to send yet.")
        // The OllamaOptions values are passed by position, so their order must match that
        // constructor's parameter order.
        val body = OllamaChatRequest(
            model = model,
            messages = prompt,
            options = OllamaOptions(
                settings.temperature.toDouble(),
                settings.topP.toDouble(),
                settings.repeatPenalty.toDouble(),
                settings.numCtx,
                settings.maxTokens,
            ),
        )
        try {
            client.preparePost("$base/api/chat") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    throw OllamaException("Ollama returned HTTP ${response.status.value}: ${response.bodyAsText().take(500)}")
                }
                val channel = response.bodyAsChannel()
                var emitted = false
                var sawThinking = false
                var doneReason: String? = null
                while (true) {
                    val line = channel.readUTF8Line() ?: break
                    if (line.isBlank()) continue
                    // Lines that do not decode as a chunk are skipped.
                    val chunk = runCatching { json.decodeFromString<OllamaChunk>(line) }.getOrNull() ?: continue
                    chunk.error?.let { throw OllamaException(it) }
                    // Thinking text is never emitted; it is only recorded so an empty reply can be
                    // explained.
                    if (!chunk.message?.thinking.isNullOrEmpty()) sawThinking = true
                    val token = chunk.message?.content.orEmpty()
                    if (token.isNotEmpty()) {
                        emit(token)
                        emitted = true
                    }
                    // The first done chunk ends reading, and its done reason is kept for the
                    // empty-reply message.
                    if (chunk.done) {
                        doneReason = chunk.doneReason
                        break
                    }
                }
                if (!emitted) {
                    // Thinking takes priority: a reply that saw thinking and also ended for "length"
                    // gets the thinking message.
                    val detail = when {
                        sawThinking -> "The model emitted only hidden reasoning tokens. Increase Reply length limit or use a non-thinking RP model."
                        doneReason == "length" -> "The reply hit the length limit before producing visible text. Increase Reply length limit."
                        else -> "Check that the model is loaded and supports chat generation, then try again."
                    }
                    throw OllamaException("The model returned an empty reply. $detail")
                }
            }
        } catch (error: OllamaException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other error, such as a network or I/O failure, becomes an OllamaException that
            // carries the original message, or the exception's class name if there is no message.
            throw OllamaException(
                "Ollama request failed: ${error.message ?: error::class.simpleName}. Check the address and that the selected model exists.",
            )
        }
    }.flowOn(Dispatchers.Default)
}

/*
 * Reads chat-backup JSON and turns it into a character card plus an optional chat in the
 * repository. enrichImportFilesWithAvatars can run first to rewrite each file so a remote avatar
 * link becomes an embedded data URL, because importBackupData keeps only avatars that already
 * start with data:image/. importBackupFilesData runs importBackupData once per file and feeds each
 * result back into its working character list, so later files in a batch match characters created
 * by earlier ones. Message roles come from role fields first, then sender names, then position.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Lenient and ignores unknown keys so loosely written exports still parse; the same configuration
 * both reads files and re-encodes enriched ones.
 */
private val importJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Returns the trimmed value of the first key whose primitive value is non-blank, so key order sets
 * priority; non-primitive values are skipped, and if every key misses the result is an empty
 * string.
 */
private fun JsonObject.string(vararg keys: String): String {
    for (key in keys) {
        val value = (this[key] as? JsonPrimitive)?.contentOrNull?.trim()
        if (!value.isNullOrBlank()) return value
    }
    return ""
}

private fun JsonObject.objectOrNull(key: String): JsonObject? = this[key] as? JsonObject

private fun JsonObject.arrayOrNull(key: String): JsonArray? = this[key] as? JsonArray

/**
 * Flattens content to text: arrays join their items line by line, and objects use their first
 * non-blank text-like field. For example, ["Hi", {"text":"there"}] gives "Hi\nthere", trimmed.
 */
private fun JsonElement.asPlainText(): String = when (this) {
    is JsonPrimitive -> contentOrNull.orEmpty()
    is JsonArray -> joinToString("\n") { it.asPlainText() }
    is JsonObject -> string("text", "content", "message", "value")
    else -> ""
}.trim()

/**
 * Matches by substring, so a value like "assistant_message" counts as assistant. The assistant
 * checks run first, so a value containing words from both groups resolves to assistant.
 * Unrecognized values give an empty string, which means unknown.
 */
private fun normalizeRole(value: String): String {
    val role = value.lowercase()
    return when {
        role.contains("assistant") || role.contains("character") ||
            role.contains("ai") || role.contains("bot") ||
            role.contains("char") -> "assistant"
        role.contains("user") || role.contains("human") ||
            role == "you" || role == "me" -> "user"
        else -> ""
    }
}

private fun extractMessages(
    root: JsonObject,
    characterName: String
): Pair<List<Pair<String, String>>, List<String>> {
    val warnings = mutableListOf<String>()
    // Messages may sit at the top level or under chat.messages; with neither, the result is an
    // empty list with no warnings.
    val messagesNode = (root["messages"] as? JsonArray)
        ?: root.objectOrNull("chat")?.arrayOrNull("messages")
        ?: return emptyList<Pair<String, String>>() to warnings

    val raw = mutableListOf<Pair<String, String>>()
    val senders = mutableListOf<String>()
    // Non-object entries and entries without non-blank text, content or message are dropped, so
    // raw and senders stay index-aligned with each other but not with the source array.
    messagesNode.forEach { nodeElement ->
        val node = nodeElement as? JsonObject ?: return@forEach
        val content = node["text"]?.asPlainText()?.takeIf { it.isNotBlank() }
            ?: node["content"]?.asPlainText()?.takeIf { it.isNotBlank() }
            ?: node["message"]?.asPlainText()?.takeIf { it.isNotBlank() }
            ?: return@forEach
        val typeRole = normalizeRole(node.string("role", "senderType", "author_role", "type"))
        val sender = node.string("speaker", "sender", "name", "author", "from")
        // An explicit role field wins. Otherwise a sender equal to the character name means
        // assistant, and a few fixed aliases mean user. Anything else stays blank for the second
        // pass.
        val role = when {
            typeRole.isNotBlank() -> typeRole
            sender.isNotBlank() && sender.equals(characterName, ignoreCase = true) -> "assistant"
            sender.isNotBlank() && sender.lowercase() in setOf("you", "me", "user", "human", "player") -> "user"
            else -> ""
        }
        raw.add(role to content.trim())
        senders.add(sender)
    }
    if (raw.isEmpty()) return emptyList<Pair<String, String>>() to warnings

    // These are the distinct roles resolved in the first pass; when at most one was found and every
    // message had the same sender, the role data is treated as unusable.
    val known = raw.map { it.first }.filter { it.isNotBlank() }.distinct()
    // Blank roles fall back to sender checks, then to position: even indices become assistant and
    // odd ones user. When the first pass found one role, any other named sender takes the other.
    val assigned = raw.mapIndexed { index, pair ->
        if (pair.first.isNotBlank()) return@mapIndexed pair.first
        val sender = senders.getOrNull(index).orEmpty()
        when {
            sender.isNotBlank() && sender.equals(characterName, ignoreCase = true) -> "assistant"
            sender.isNotBlank() && normalizeRole(sender) == "user" -> "user"
            sender.isNotBlank() && known.size == 1 -> if (known[0] == "user") "assistant" else "user"
            index % 2 == 0 -> "assistant"
            else -> "user"
        }
    }.let { roles ->
        if (known.size <= 1 && senders.distinct().size <= 1 && roles.size > 1) {
            warnings.add("Every message had the same sender; roles were alternated, starting with the character.")
            roles.indices.map { if (it % 2 == 0) "assistant" else "user" }
        } else {
            roles
        }
    }
    return assigned.zip(raw.map { it.second }) to warnings
}

/**
 * Six mebibytes. Empty or larger bodies are rejected before encoding.
 */
private const val maxImportedAvatarBytes = 6 * 1024 * 1024

@OptIn(ExperimentalEncodingApi::class)
private suspend fun fetchAvatarAsDataUrl(client: HttpClient, url: String): String? = try {
    val response = client.get(url)
    if (!response.status.isSuccess()) {
        null
    } else {
        val bytes = response.body<ByteArray>()
        if (bytes.isEmpty() || bytes.size > maxImportedAvatarBytes) {
            null
        } else {
            // Uses the Content-Type without its parameters when it names an image; otherwise the
            // type is inferred from the URL.
            val mime = response.headers[HttpHeaders.ContentType]
                ?.substringBefore(';')?.trim()?.lowercase()
                ?.takeIf { it.startsWith("image/") }
                ?: guessImageMime(url)
            "data:$mime;base64," + Base64.encode(bytes)
        }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}

private fun guessImageMime(url: String): String {
    // The query and fragment are stripped, so "a.png?size=2" still maps to image/png. Unknown
    // extensions default to JPEG.
    val path = url.substringBefore('?').substringBefore('#').lowercase()
    return when {
        path.endsWith(".png") -> "image/png"
        path.endsWith(".webp") -> "image/webp"
        path.endsWith(".gif") -> "image/gif"
        else -> "image/jpeg"
    }
}

// Embeds remote avatars as data URLs; a file that fails anywhere is kept unchanged.
suspend fun enrichImportFilesWithAvatars(
    files: List<PickedTextFile>,
    client: HttpClient
): List<PickedTextFile> = files.map { file ->
    try {
        enrichImportFile(file, client)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        file
    }
}

/**
 * Reads the avatar from the nested character object if there is one, otherwise from the root. An
 * existing data:image/ value leaves the file untouched. An http(s) avatar value is fetched;
 * failing that, the first non-blank URL field is used, but only if it is an http(s) link.
 */
private suspend fun enrichImportFile(file: PickedTextFile, client: HttpClient): PickedTextFile {
    val root = parseRoot(file.text)
        ?: return file
    val characterNode = root.objectOrNull("character")
    val node = characterNode ?: root
    val embedded = node.string("avatar", "avatarDataUrl", "avatar_data_url", "imageDataUrl")

    if (embedded.startsWith("data:image/", ignoreCase = true)) return file

    val remote = if (embedded.startsWith("http://") || embedded.startsWith("https://")) {
        embedded
    } else {
        node.string(
            "avatarUrl",
            "avatar_url",
            "imageUrl",
            "image_url",
            "picture",
            "portrait",
            "image"
        ).takeIf { it.startsWith("http://") || it.startsWith("https://") }
    } ?: return file
    val dataUrl = fetchAvatarAsDataUrl(client, remote)
        ?: return file
    // Writes the data URL into avatar, replacing any earlier value, then re-encodes the whole
    // object, so the file's original formatting is lost.
    val updatedNode = JsonObject(node + ("avatar" to JsonPrimitive(dataUrl)))
    val updatedRoot = if (characterNode != null) {
        JsonObject(root + ("character" to updatedNode))
    } else {
        updatedNode
    }
    return file.copy(text = importJson.encodeToString(JsonObject.serializer(), updatedRoot))
}

/**
 * Strips a byte-order mark before parsing and returns null for anything that is not a JSON object.
 */
private fun parseRoot(text: String): JsonObject? = try {
    importJson.parseToJsonElement(text.removePrefix("\uFEFF").trim()) as? JsonObject
} catch (e: Exception) {
    null
}

/**
 * Example: "Mary’s  Bot!" becomes "marys bot", so names that differ only in case, apostrophes or
 * punctuation match the same card. Letters and digits of any script are kept, and a name with
 * none is compared as it was typed, lowercased.
 */
private fun normalizeCharacterName(value: String): String = value.trim().lowercase()
    .replace(Regex("['\\u2019]"), "")
    .replace(Regex("[^\\p{L}\\p{M}\\p{N}]+"), " ")
    .trim()
    .ifEmpty { value.trim().lowercase() }

fun importBackupFilesData(
    repository: ZalleVikRepository,
    existingCharacters: List<CharacterCard>,
    files: List<PickedTextFile>
): BulkImportResult {
    val successes = mutableListOf<ImportOutcome>()
    val failures = mutableListOf<ImportFailure>()
    // This copy is updated after each success, replacing the card by id or appending it, so a
    // second file for the same character updates it rather than duplicating it. A failing file is
    // recorded by name and does not stop the rest.
    val workingCharacters = existingCharacters.toMutableList()
    files.forEach { file ->
        try {
            val outcome = importBackupData(repository, workingCharacters, file.text)
            successes.add(outcome)
            val index = workingCharacters.indexOfFirst { it.id == outcome.character.id }
            if (index >= 0) workingCharacters[index] = outcome.character
            else workingCharacters.add(outcome.character)
        } catch (error: Exception) {
            failures.add(ImportFailure(file.name, error.message ?: "Import failed."))
        }
    }
    return BulkImportResult(successes, failures)
}

fun importBackupData(
    repository: ZalleVikRepository,
    existingCharacters: List<CharacterCard>,
    raw: String
): ImportOutcome {
    val trimmed = raw.removePrefix("\uFEFF").trim()
    if (trimmed.isBlank()) throw NativeImportError("Paste a backup JSON first.")
    val element = try {
        importJson.parseToJsonElement(trimmed)
    } catch (e: Exception) {
        throw NativeImportError("That isn't valid JSON: ${e.message ?: "parse error"}")
    }
    // Valid JSON that is not an object, such as an array, is rejected with a readable message.
    val root = element as? JsonObject ?: throw NativeImportError("The backup must be a JSON object.")

    val characterNode = root.objectOrNull("character") ?: root
    val characterName = characterNode.string("name", "characterName", "character_name", "charName")
        .ifBlank { root.string("characterName", "character_name", "name") }
        .ifBlank { "Imported character" }

    // Tags may be a JSON array of primitives or one comma-separated string; in both cases entries
    // are trimmed and blanks are dropped.
    val tags = (characterNode["tags"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        ?: when (val rawTags = characterNode["tags"]) {
            is JsonPrimitive -> rawTags.contentOrNull.orEmpty().split(',')
            else -> emptyList()
        }
    val cleanTags = tags.map { it.trim() }.filter { it.isNotEmpty() }

    val (messages, warnings) = extractMessages(root, characterName)
    // Only embedded data:image/ avatars are kept. A remote link yields an empty value here, which
    // is why enrichment runs first.
    val avatar = characterNode.string("avatar", "avatarDataUrl", "avatar_data_url", "imageDataUrl")
        .takeIf { it.startsWith("data:image/", ignoreCase = true) }
        .orEmpty()

    val tagline = characterNode.string("tagline")
    val description = characterNode.string("description", "characterDescription")
    val personality = characterNode.string("personality", "characterPersonality")
    val scenario = characterNode.string("scenario")
    // The greeting is taken only when there are no messages, since an imported chat already holds
    // the conversation.
    val firstMessage = if (messages.isEmpty()) {
        characterNode.string("first_message", "firstMessage", "first_mes", "greeting", "characterIntro")
    } else {
        ""
    }
    val example = characterNode.string("example_dialogue", "mes_example")

    // Matches an existing card by normalized name. On a match, non-blank imported fields overwrite
    // the card and blank ones keep the stored values.
    val existing = existingCharacters.firstOrNull {
        normalizeCharacterName(it.name) == normalizeCharacterName(characterName)
    }
    val card = if (existing != null) {
        val updated = existing.copy(
            tagline = tagline.ifBlank { existing.tagline },
            description = description.ifBlank { existing.description },
            personality = personality.ifBlank { existing.personality },
            scenario = scenario.ifBlank { existing.scenario },
            firstMessage = firstMessage.ifBlank { existing.firstMessage },
            exampleDialogue = example.ifBlank { existing.exampleDialogue },
            tags = cleanTags.ifEmpty { existing.tags },
            avatar = avatar.ifBlank { existing.avatar }
        )
        repository.updateCharacter(existing, updated)
    } else {
        repository.createCharacter(
            characterName,
            tagline.ifBlank { "Imported from CrushOn" },
            description,
            personality,
            scenario,
            firstMessage,
            example,
            cleanTags,
            avatar
        )
    }

    // Without messages only the card is saved, reported as kind character with no chat id and zero
    // messages.
    if (messages.isEmpty()) {
        return ImportOutcome("character", card, null, 0, warnings)
    }

    val memoryTitle = root.string("title", "memoryTitle", "chatTitle")
        .ifBlank { "$characterName · imported" }
    // Messages are added one by one in source order after the chat exists. The card is then
    // re-read so the outcome reflects repository changes, falling back to the local card if the
    // lookup returns null.
    val chat = repository.createChat(card, memoryTitle, false)
    messages.forEach { (role, content) -> repository.addMessage(chat.id, role, content) }
    val fresh = repository.getCharacter(card.id) ?: card
    return ImportOutcome("chat", fresh, chat.id, messages.size, warnings)
}

/**
 * Imports picked files the way the import dialog does: remote avatar links are embedded first
 * through app.prepareImportFiles, then every file is imported against the current characters.
 */
suspend fun runBulkImport(app: AppState, files: List<PickedTextFile>): BulkImportResult {
    val prepared = app.prepareImportFiles(files)
    return importBackupFilesData(app.repository, app.characters, prepared)
}

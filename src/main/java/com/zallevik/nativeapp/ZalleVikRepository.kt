/*
 * Stores characters, chats, messages and peers through the generated SQL queries and converts
 * between database rows and the app's models. Message variants are saved as a JSON list of strings
 * and tags as one comma-joined string; the row mappers at the bottom decode both and clamp the
 * active variant index. Writes that span several rows, such as deleting a character with its
 * chats, creating a chat with its greeting, or adding a message, run inside db.transaction so they
 * apply together. Adding a message keeps timestamps strictly increasing within a chat, and most
 * message edits also touch the parent chat's timestamp.
 */
package com.zallevik.nativeapp

import com.zallevik.nativeapp.db.Characters
import com.zallevik.nativeapp.db.Chats
import com.zallevik.nativeapp.db.Messages
import com.zallevik.nativeapp.db.Peers
import com.zallevik.nativeapp.db.SelectChats
import com.zallevik.nativeapp.db.ZalleVikDb
import com.zallevik.nativeapp.db.ZalleVikQueries
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.max

class ZalleVikRepository(private val db: ZalleVikDb) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Read from db on every access rather than cached in a field.
     */
    private val queries: ZalleVikQueries
        get() = db.zalleVikQueries

    /**
     * A list such as Hi and Hello becomes a JSON array string; decodeVariants reverses this, and
     * the Json settings above let decoding ignore unknown keys and make encoding write default
     * values.
     */
    fun encodeVariants(values: List<String>): String = json.encodeToString(values)

    // Text that isn't a JSON list is kept as a single variant.
    fun decodeVariants(raw: String): List<String> =
        runCatching { json.decodeFromString<List<String>>(raw) }.getOrElse { if (raw.isBlank()) emptyList() else listOf(raw) }

    /**
     * Tags are joined with no escaping, so a tag that itself contains a comma comes back as
     * several tags after decodeTags.
     */
    fun encodeTags(values: List<String>): String = values.joinToString(",")
    /**
     * Pieces are trimmed and empties dropped, so " a, ,b" decodes to a and b, and an empty string
     * decodes to an empty list.
     */
    fun decodeTags(raw: String): List<String> = raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    fun listCharacters(): List<CharacterCard> = queries.selectCharacters().executeAsList().map { it.toCharacter() }
    /** A character marked deleted reads as missing; getCharacterAny returns it too. */
    fun getCharacter(id: String): CharacterCard? = getCharacterAny(id)?.takeIf { it.deletedAt == 0L }
    /**
     * Counts by loading every row from selectCharacters and taking the list size.
     */
    fun characterCount(): Long = queries.selectCharacters().executeAsList().size.toLong()

    fun createCharacter(
        name: String,
        tagline: String = "",
        description: String = "",
        personality: String = "",
        scenario: String = "",
        firstMessage: String = "",
        exampleDialogue: String = "",
        tags: List<String> = emptyList(),
        avatar: String = "",
    ): CharacterCard {
        // One timestamp serves as both createdAt and updatedAt, so a new card starts with the two
        // equal.
        val now = nowMs()
        // A blank name falls back to "Character"; the other text fields are trimmed, while tags
        // are kept exactly as given.
        val character = CharacterCard(
            id = newId(),
            name = name.trim().ifBlank { "Character" },
            tagline = tagline.trim(),
            description = description.trim(),
            personality = personality.trim(),
            scenario = scenario.trim(),
            firstMessage = firstMessage.trim(),
            exampleDialogue = exampleDialogue.trim(),
            tags = tags,
            avatar = avatar.trim(),
            createdAt = now,
            updatedAt = now,
        )
        upsertCharacter(character)
        return character
    }

    fun updateCharacter(character: CharacterCard, fields: CharacterCard): CharacterCard {
        // Only the id and createdAt come from the stored character; every other field comes from
        // fields as given, untrimmed, and updatedAt is refreshed.
        val updated = fields.copy(id = character.id, createdAt = character.createdAt, updatedAt = nowMs())
        queries.updateCharacterFields(
            name = updated.name.ifBlank { "Character" },
            tagline = updated.tagline,
            description = updated.description,
            personality = updated.personality,
            scenario = updated.scenario,
            first_message = updated.firstMessage,
            example_dialogue = updated.exampleDialogue,
            tags = encodeTags(updated.tags),
            avatar = updated.avatar,
            updated_at = updated.updatedAt,
            id = updated.id,
        )
        // Re-reads the row so the caller sees stored values such as the "Character" name
        // substitute; if the row can't be read, the computed copy is returned instead.
        return getCharacter(updated.id) ?: updated
    }

    fun deleteCharacter(id: String) {
        val now = nowMs()
        // The chats, their messages and the character are all removed in one transaction, so a
        // failure partway leaves none of them removed.
        db.transaction {
            // For each chat, its messages are deleted before the chat row itself.
            queries.selectChatsForCharacter(id).executeAsList().forEach { chat ->
                queries.deleteMessagesForChat(now, now, chat.id)
                queries.deleteChatById(now, now, chat.id)
            }
            queries.deleteCharacterById(now, now, id)
        }
    }

    fun upsertCharacter(character: CharacterCard) {
        queries.upsertCharacter(
            id = character.id,
            name = character.name,
            tagline = character.tagline,
            description = character.description,
            personality = character.personality,
            scenario = character.scenario,
            first_message = character.firstMessage,
            example_dialogue = character.exampleDialogue,
            tags = encodeTags(character.tags),
            created_at = character.createdAt,
            updated_at = character.updatedAt,
            deleted_at = character.deletedAt,
            avatar = character.avatar,
        )
    }

    /**
     * Runs one extra query per chat to fetch its last message. lastText is that message's active
     * variant, and with no messages lastAt falls back to the chat's updatedAt and the text and
     * role are empty.
     */
    fun listChats(): List<ChatSummary> = queries.selectChats().executeAsList().map { row ->
        val last = queries.selectLastMessageForChat(row.id).executeAsOneOrNull()
        ChatSummary(
            chat = ChatRecord(row.id, row.character_id, row.title, row.memory, row.created_at, row.updated_at, row.deleted_at),
            characterName = row.character_name,
            characterTagline = row.character_tagline,
            characterAvatar = row.character_avatar,
            lastMessage = last?.let { activeContent(it.variants, it.active) } ?: "",
            lastMessageRole = last?.role ?: "",
            lastMessageAt = last?.created_at ?: row.updated_at,
        )
    }

    fun listChatsForCharacter(characterId: String): List<ChatSummary> {
        // An unknown character yields an empty list; the name, tagline and avatar come from this
        // loaded card rather than from each row.
        val character = getCharacter(characterId) ?: return emptyList()
        return queries.selectChatsForCharacter(characterId).executeAsList().map { row ->
            val last = queries.selectLastMessageForChat(row.id).executeAsOneOrNull()
            ChatSummary(
                chat = row.toChat(),
                characterName = character.name,
                characterTagline = character.tagline,
                characterAvatar = character.avatar,
                lastMessage = last?.let { activeContent(it.variants, it.active) } ?: "",
                lastMessageRole = last?.role ?: "",
                lastMessageAt = last?.created_at ?: row.updated_at,
            )
        }
    }

    fun getChat(id: String): ChatRecord? = queries.selectChatById(id).executeAsOneOrNull()?.toChat()
    /**
     * Returns null when either the chat or its character can't be loaded.
     */
    fun getBundle(chatId: String): ChatBundle? {
        val chat = getChat(chatId) ?: return null
        val character = getCharacter(chat.characterId) ?: return null
        return ChatBundle(character, chat, listMessages(chatId))
    }

    fun createChat(character: CharacterCard, title: String = character.name, withGreeting: Boolean = true): ChatRecord {
        val now = nowMs()
        // A blank title falls back to the character's name.
        val chat = ChatRecord(newId(), character.id, title.ifBlank { character.name }, createdAt = now, updatedAt = now)
        db.transaction {
            queries.upsertChat(chat.id, chat.characterId, chat.title, chat.memory, chat.createdAt, chat.updatedAt, 0)
            // The greeting is added only when asked for and the first message isn't blank;
            // touchChat is false because the chat was just written with this same timestamp.
            if (withGreeting && character.firstMessage.isNotBlank()) {
                addMessageInternal(chat.id, "assistant", character.firstMessage, now, touchChat = false)
            }
        }
        return getChat(chat.id) ?: chat
    }

    fun updateChatTitleAndMemory(chat: ChatRecord, title: String, memory: String): ChatRecord {
        val now = nowMs()
        // A blank title keeps the chat's current title, while memory is trimmed and may end up
        // empty.
        queries.updateChatTitleMemory(title.trim().ifBlank { chat.title }, memory.trim(), now, chat.id)
        return getChat(chat.id) ?: chat
    }

    fun deleteChat(id: String) {
        val now = nowMs()
        // The chat's messages are deleted first, in the same transaction as the chat row.
        db.transaction {
            queries.deleteMessagesForChat(now, now, id)
            queries.deleteChatById(now, now, id)
        }
    }

    fun upsertChat(chat: ChatRecord) {
        queries.upsertChat(chat.id, chat.characterId, chat.title, chat.memory, chat.createdAt, chat.updatedAt, chat.deletedAt)
    }

    fun listMessages(chatId: String): List<ChatMessage> = queries.selectMessages(chatId).executeAsList().map { it.toMessage() }
    fun getMessage(id: String): ChatMessage? = queries.selectMessageById(id).executeAsOneOrNull()?.toMessage()

    fun addMessage(chatId: String, role: String, content: String): ChatMessage {
        // The last-message read and the insert share one transaction, so the timestamp is computed
        // against the state being written to.
        return db.transactionWithResult {
            val last = queries.selectLastMessageForChat(chatId).executeAsOneOrNull()
            // The new time is always at least one millisecond after the chat's latest message:
            // with the last message at 1000 and the clock also at 1000, the message gets 1001.
            val now = max(nowMs(), (last?.created_at ?: 0L) + 1)
            addMessageInternal(chatId, role, content, now, touchChat = true)
        }
    }

    private fun addMessageInternal(chatId: String, role: String, content: String, now: Long, touchChat: Boolean): ChatMessage {
        // Throws IllegalStateException for an unknown chat; inside the caller's transaction this
        // propagates out of it.
        val chat = getChat(chatId) ?: error("Chat not found")
        // A new message starts with its content as the only variant and active index 0.
        val message = ChatMessage(newId(), chatId, role, listOf(content), 0, now, now)
        queries.upsertMessage(message.id, message.chatId, message.role, encodeVariants(message.variants), 0, message.createdAt, message.updatedAt, 0)
        // The chat is touched with a fresh clock reading, not the adjusted message time, so it can
        // be slightly earlier than the message's createdAt.
        if (touchChat) queries.touchChat(nowMs(), chat.id)
        return message
    }

    fun updateMessageVariants(id: String, variants: List<String>, active: Int): ChatMessage? {
        val existing = getMessage(id) ?: return null
        val now = nowMs()
        // active is stored without range checks; toMessage clamps it on read. The two writes below
        // aren't wrapped in a transaction.
        queries.updateMessageVariants(encodeVariants(variants), active.toLong(), now, id)
        queries.touchChat(now, existing.chatId)
        return getMessage(id)
    }

    fun editActiveVariant(id: String, content: String): ChatMessage? {
        val existing = getMessage(id) ?: return null
        val variants = existing.variants.toMutableList()
        // With no variants the content becomes the only one; otherwise it overwrites the slot at
        // existing.active, which toMessage has already clamped into range.
        if (variants.isEmpty()) variants += content else variants[existing.active] = content
        return updateMessageVariants(id, variants, existing.active)
    }

    fun deleteMessage(id: String) {
        // An unknown id makes this a no-op.
        val existing = getMessage(id) ?: return
        val now = nowMs()
        db.transaction {
            queries.deleteMessageById(now, now, id)
            queries.touchChat(now, existing.chatId)
        }
    }

    fun upsertMessage(message: ChatMessage) {
        // Writes every field as given, including active and timestamps, and doesn't touch the
        // parent chat.
        queries.upsertMessage(message.id, message.chatId, message.role, encodeVariants(message.variants), message.active.toLong(), message.createdAt, message.updatedAt, message.deletedAt)
    }

    fun listPeers(): List<Peer> = queries.selectPeers().executeAsList().map { Peer(it.id, it.url, it.name, it.last_sync) }
    fun getPeer(id: String): Peer? = queries.selectPeerById(id).executeAsOneOrNull()?.let { Peer(it.id, it.url, it.name, it.last_sync) }
    fun savePeer(peer: Peer) {
        queries.upsertPeer(peer.id, peer.url, peer.name, peer.lastSync)
    }
    fun removePeer(id: String) {
        queries.deletePeer(id)
    }

    fun allCharacters(): List<CharacterCard> = queries.selectAllCharacters().executeAsList().map { it.toCharacter() }
    fun allChats(): List<ChatRecord> = queries.selectAllChats().executeAsList().map { it.toChat() }
    fun allMessages(): List<ChatMessage> = queries.selectAllMessages().executeAsList().map { it.toMessage() }
    fun getCharacterAny(id: String): CharacterCard? = queries.selectCharacterById(id).executeAsOneOrNull()?.toCharacter()
    fun getChatAny(id: String): ChatRecord? = queries.selectChatById(id).executeAsOneOrNull()?.toChat()
    fun getMessageAny(id: String): ChatMessage? = queries.selectMessageById(id).executeAsOneOrNull()?.toMessage()

    private fun Characters.toCharacter(): CharacterCard = CharacterCard(
        id = id,
        name = name,
        tagline = tagline,
        description = description,
        personality = personality,
        scenario = scenario,
        firstMessage = first_message,
        exampleDialogue = example_dialogue,
        tags = decodeTags(tags),
        avatar = avatar,
        createdAt = created_at,
        updatedAt = updated_at,
        deletedAt = deleted_at,
    )

    private fun Chats.toChat(): ChatRecord = ChatRecord(id, character_id, title, memory, created_at, updated_at, deleted_at)

    private fun Messages.toMessage(): ChatMessage {
        val decoded = decodeVariants(variants)
        // Clamps the stored index: active 5 with two variants becomes 1. coerceAtLeast(0) keeps
        // the range at 0..0 for an empty list, since 0..-1 would make coerceIn throw.
        val safeActive = active.toInt().coerceIn(0, (decoded.size - 1).coerceAtLeast(0))
        return ChatMessage(id, chat_id, role, decoded, safeActive, created_at, updated_at, deleted_at)
    }

    private fun activeContent(rawVariants: String, active: Long): String {
        val variants = decodeVariants(rawVariants)
        // Uses the same clamp as toMessage; getOrNull returns null for an empty list, which
        // becomes an empty string.
        return variants.getOrNull(active.toInt().coerceIn(0, (variants.size - 1).coerceAtLeast(0))) ?: ""
    }
}

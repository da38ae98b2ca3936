/*
 * Converts stored characters, chats and messages into their transfer DTOs and back again, copying
 * every field one to one with no renaming or computation. Each toDto has a matching toModel over
 * the same fields, so adding a field to a model means updating both directions. The deletedAt
 * value is copied too, so conversion itself filters no records out. All converters are internal to
 * the app module.
 */
package com.zallevik.nativeapp

/**
 * Header name shared by both sync sides; it must match exactly on each.
 */
const val SYNC_KEY_HEADER = "X-ZalleVik-Sync-Key"

internal fun CharacterCard.toDto() = CharacterDto(
    id = id,
    name = name,
    tagline = tagline,
    description = description,
    personality = personality,
    scenario = scenario,
    firstMessage = firstMessage,
    exampleDialogue = exampleDialogue,
    tags = tags,
    avatar = avatar,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

internal fun ChatRecord.toDto() = ChatDto(
    id = id,
    characterId = characterId,
    title = title,
    memory = memory,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

/**
 * Variants and active are passed through unchanged, so which variant is active stays as stored.
 */
internal fun ChatMessage.toDto() = MessageDto(
    id = id,
    chatId = chatId,
    role = role,
    variants = variants,
    active = active,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

internal fun CharacterDto.toModel() = CharacterCard(
    id = id,
    name = name,
    tagline = tagline,
    description = description,
    personality = personality,
    scenario = scenario,
    firstMessage = firstMessage,
    exampleDialogue = exampleDialogue,
    tags = tags,
    avatar = avatar,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

internal fun ChatDto.toModel() = ChatRecord(
    id = id,
    characterId = characterId,
    title = title,
    memory = memory,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

internal fun MessageDto.toModel() = ChatMessage(
    id = id,
    chatId = chatId,
    role = role,
    variants = variants,
    active = active,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

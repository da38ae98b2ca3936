/*
 * Serializable chat data; memory and deletedAt have defaults, so input without them still decodes.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class ChatDto(
    val id: String,
    val characterId: String,
    val title: String,
    val memory: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0,
)

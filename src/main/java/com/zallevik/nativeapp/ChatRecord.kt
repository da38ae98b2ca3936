/*
 * Chat data with the same fields and defaults as ChatDto, but not serializable.
 */
package com.zallevik.nativeapp

data class ChatRecord(
    val id: String,
    val characterId: String,
    val title: String,
    val memory: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0,
)

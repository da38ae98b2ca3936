/*
 * Pairs a chat record with its character's display fields and the latest message's text, role and
 * time.
 */
package com.zallevik.nativeapp

data class ChatSummary(
    val chat: ChatRecord,
    val characterName: String,
    val characterTagline: String,
    val characterAvatar: String = "",
    val lastMessage: String,
    val lastMessageRole: String,
    val lastMessageAt: Long,
)

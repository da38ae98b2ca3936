/*
 * One chat loaded whole: its character, the chat record and its messages in order.
 */
package com.zallevik.nativeapp

data class ChatBundle(
    val character: CharacterCard,
    val chat: ChatRecord,
    val messages: List<ChatMessage>,
)

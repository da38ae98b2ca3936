/*
 * Everything one device sends another in a sync exchange: its name, when the bundle was made, its
 * characters, chats and messages, and its model verdicts.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class SyncBundle(
    val deviceName: String = "",
    val syncedAt: Long = 0,
    val characters: List<CharacterDto> = emptyList(),
    val chats: List<ChatDto> = emptyList(),
    val messages: List<MessageDto> = emptyList(),
    val modelVerdicts: List<ModelVerdict> = emptyList(),
)

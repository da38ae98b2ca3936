/*
 * What one imported backup became: kind "character" or "chat", the stored character, the chat's
 * id when messages were imported, their count and any warnings.
 */
package com.zallevik.nativeapp

data class ImportOutcome(
    val kind: String,
    val character: CharacterCard,
    val chatId: String?,
    val messageCount: Int,
    val warnings: List<String>,
)

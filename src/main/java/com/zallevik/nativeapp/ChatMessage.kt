/*
 * Chat message that keeps alternative text variants, with active choosing which one content
 * returns.
 */
package com.zallevik.nativeapp

/**
 * With three variants, active 5 clamps to index 2, and -1 clamps to 0.
 */
data class ChatMessage(
    val id: String,
    val chatId: String,
    val role: String,
    val variants: List<String>,
    val active: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0,
) {
    // Text of the active variant, with the index clamped into range; empty when there are no variants.
    val content: String get() = variants.getOrNull(active.coerceIn(0, (variants.size - 1).coerceAtLeast(0))) ?: ""
}

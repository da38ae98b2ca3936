/*
 * Holds one character's profile, tags and avatar string along with timestamps; only id, name,
 * createdAt and updatedAt must be given, and the rest default to empty or 0.
 */
package com.zallevik.nativeapp

data class CharacterCard(
    val id: String,
    val name: String,
    val tagline: String = "",
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    val firstMessage: String = "",
    val exampleDialogue: String = "",
    val tags: List<String> = emptyList(),
    val avatar: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0
)

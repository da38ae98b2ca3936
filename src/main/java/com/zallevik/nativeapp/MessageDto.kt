/*
 * Serializable data record with identifiers, a role, a list of string variants and timestamps.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

/**
 * When decoded input omits deletedAt, kotlinx.serialization fills in the default of zero.
 */
@Serializable
data class MessageDto(
  val id: String,
  val chatId: String,
  val role: String,
  val variants: List<String>,
  val active: Int,
  val createdAt: Long,
  val updatedAt: Long,
  val deletedAt: Long = 0
)

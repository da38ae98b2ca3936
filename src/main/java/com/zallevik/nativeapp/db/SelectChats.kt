/*
 * One result row of a chat query, carrying the chat's own columns plus its character's name,
 * tagline and avatar.
 */
package com.zallevik.nativeapp.db

public data class SelectChats(
  public val id: String,
  public val character_id: String,
  public val title: String,
  public val memory: String,
  public val created_at: Long,
  public val updated_at: Long,
  public val deleted_at: Long,
  public val character_name: String,
  public val character_tagline: String,
  public val character_avatar: String,
)

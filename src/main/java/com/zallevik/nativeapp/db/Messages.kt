/*
 * One message row from the database; integer columns, timestamps included, arrive as Long.
 */
package com.zallevik.nativeapp.db

public data class Messages(
  public val id: String,
  public val chat_id: String,
  public val role: String,
  public val variants: String,
  public val active: Long,
  public val created_at: Long,
  public val updated_at: Long,
  public val deleted_at: Long,
)

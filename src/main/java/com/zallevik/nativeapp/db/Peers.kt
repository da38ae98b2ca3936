/*
 * One peer row from the database, with last_sync held as Long.
 */
package com.zallevik.nativeapp.db

public data class Peers(
  public val id: String,
  public val url: String,
  public val name: String,
  public val last_sync: Long,
)

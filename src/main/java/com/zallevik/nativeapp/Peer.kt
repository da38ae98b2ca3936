/*
 * Immutable value describing a peer, including when it was last synced.
 */
package com.zallevik.nativeapp

data class Peer(
  val id: String,
  val url: String,
  val name: String,
  val lastSync: Long,
)

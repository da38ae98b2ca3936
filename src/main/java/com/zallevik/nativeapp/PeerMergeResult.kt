/*
 * Pairs a peer with flags telling whether merging added or changed it.
 */
package com.zallevik.nativeapp

data class PeerMergeResult(
  val peer: Peer,
  val added: Boolean,
  val changed: Boolean,
)

/*
 * Immutable pairing of a file name with its text content.
 */
package com.zallevik.nativeapp

data class PickedTextFile(
  val name: String,
  val text: String,
)

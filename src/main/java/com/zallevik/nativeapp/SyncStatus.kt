/*
 * Snapshot of sync progress; defaults mean not running, no error, empty message.
 */
package com.zallevik.nativeapp

data class SyncStatus(
    val running: Boolean = false,
    val message: String = "",
    val error: Boolean = false,
    val lastSyncAt: Long = 0,
)

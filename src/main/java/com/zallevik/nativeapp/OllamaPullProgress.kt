/*
 * Holds one model pull status with byte progress.
 */
package com.zallevik.nativeapp

data class OllamaPullProgress(
    val status: String,
    val total: Long = 0L,
    val completed: Long = 0L
) {
    /**
     * Null when total is unknown (0); 50 of 200 gives 0.25.
     */
    val percent: Float?
        get() = if (total > 0L) (completed.toFloat() / total.toFloat()).coerceIn(0f, 1f) else null
}

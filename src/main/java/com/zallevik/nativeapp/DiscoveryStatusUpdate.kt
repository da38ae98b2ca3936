/*
 * Holds one discovery message and writes it to the state when invoked.
 */
package com.zallevik.nativeapp

/** Apply one discovery status update on the state. */
internal class DiscoveryStatusUpdate(
    private val state: AppState,
    private val message: String,
) {
    /**
     * Overwrites the previous status outright.
     */
    suspend operator fun invoke() {
        state.discoveryStatus = message
    }
}

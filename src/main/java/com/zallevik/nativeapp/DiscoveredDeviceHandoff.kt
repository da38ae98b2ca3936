/*
 * Wraps one discovered device so it can be passed to the state later as a suspending call.
 */
package com.zallevik.nativeapp

/** Hands one discovered device to the state. */
internal class DiscoveredDeviceHandoff(
    private val state: AppState,
    private val device: DiscoveredDevice,
) {
    /**
     * Passes the device on to handleDiscoveredDevice unchanged.
     */
    suspend operator fun invoke() {
        state.handleDiscoveredDevice(device)
    }
}

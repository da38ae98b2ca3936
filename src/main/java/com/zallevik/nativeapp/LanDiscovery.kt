/*
 * Contract for finding local peers: start reports them through callbacks until stop.
 */
package com.zallevik.nativeapp

/**
 * Finds peers on the local network by UDP broadcast.
 * [probe] sends a discovery probe on demand.
 */
internal interface LanDiscovery {
    fun start(onDevice: (DiscoveredDevice) -> Unit, onError: (String) -> Unit = {})
    fun probe()
    fun stop()
}

/*
 * Comparator for discovered devices that lowercases both deviceName values before comparing.
 */
package com.zallevik.nativeapp

/** Orders discovered devices by case-insensitive name. */
internal class DiscoveredDeviceNameComparator : Comparator<DiscoveredDevice> {
    /**
     * Names differing only in case compare as 0.
     */
    override fun compare(a: DiscoveredDevice, b: DiscoveredDevice): Int =
        compareValues(a.deviceName.lowercase(), b.deviceName.lowercase())
}

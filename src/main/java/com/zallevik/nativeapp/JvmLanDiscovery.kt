/*
 * Runs UDP peer discovery on the local network. start binds one broadcast socket on the discovery
 * port, then a daemon thread alternates between sending discover probes and receiving packets. A
 * probe from another device is answered by unicast with this device's announce. A received
 * announce is checked and passed to onDevice. A Wi-Fi multicast lock is held from start until
 * stop; stop clears the running flag and closes the socket, which ends the blocked receive so the
 * loop exits. sendLock keeps sends from the loop thread and from probe() from overlapping.
 */
package com.zallevik.nativeapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * port is the UDP port that is both bound and targeted by probes, while syncPort is only
 * advertised inside the announce for peers to connect to.
 */
internal class JvmLanDiscovery(
    private val deviceId: String,
    private val deviceName: String,
    private val syncPort: Int,
    private val fingerprint: String,
    private val port: Int,
) : LanDiscovery {
    /**
     * Makes a second start a no-op and serves as the loop condition; it is cleared by stop or by a
     * failed bind.
     */
    private val running = AtomicBoolean(false)
    private val sendLock = Any()
    private var socket: DatagramSocket? = null
    private var thread: Thread? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Both payloads are encoded once and reused for every send, since none of their fields change
     * after construction.
     */
    private val probeBytes = encodeDiscoveryPacket(
        DiscoveryPacket(type = DISCOVERY_PROBE, deviceId = deviceId),
    )
    private val announceBytes = encodeDiscoveryPacket(
        DiscoveryPacket(
            type = DISCOVERY_ANNOUNCE,
            deviceId = deviceId,
            deviceName = deviceName,
            port = syncPort,
            fingerprint = fingerprint,
            appVersion = APP_VERSION,
        ),
    )

    override fun start(onDevice: (DiscoveredDevice) -> Unit, onError: (String) -> Unit) {
        if (!running.compareAndSet(false, true)) return
        val bindPort = port
        // Best-effort WiFi multicast lock.
        multicastLock = runCatching {
            // The lock is not reference-counted, so the single release in stop or in the
            // bind-failure path frees it fully.
            val appCtx = AndroidPlatform.context.applicationContext
            (appCtx.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock("zallevik-discovery")
                ?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        val created = try {
            // Created unbound so SO_REUSEADDR can be set before bind, where it takes effect.
            DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                // The one-second timeout makes receive return regularly, so the probe schedule and
                // the running flag are checked at least once a second.
                soTimeout = 1000
                bind(InetSocketAddress(bindPort))
            }
        } catch (failure: Exception) {
            // Rolls back start's state so a later start can try again.
            running.set(false)
            runCatching { multicastLock?.release() }
            multicastLock = null
            throw IllegalStateException(
                "LAN discovery couldn't bind UDP $port: ${failure.message ?: "unknown error"}",
                failure,
            )
        }
        // Route through a WiFi network when one is available.
        bindToWifi(created)
        socket = created

        thread = Thread({
            // Zero makes the first pass probe at once; probes then land at start, about 1.2 to 2.2
            // s later (the extra one), and every 15 s after that.
            var nextProbeAt = 0L
            // One extra probe shortly after start.
            var extraProbeAt = System.currentTimeMillis() + 1200L
            val receiveBuffer = ByteArray(4096)
            while (running.get()) {
                val now = System.currentTimeMillis()
                if (now >= nextProbeAt) {
                    sendProbe(created)
                    nextProbeAt = now + 15000L
                } else if (extraProbeAt > 0 && now >= extraProbeAt) {
                    sendProbe(created)
                    // -1 switches the extra probe off for the rest of this run.
                    extraProbeAt = -1L
                }
                try {
                    val incoming = DatagramPacket(receiveBuffer, receiveBuffer.size)
                    created.receive(incoming)
                    val payload = String(
                        incoming.data,
                        incoming.offset,
                        incoming.length,
                        Charsets.UTF_8,
                    )
                    // Payloads that don't decode are dropped without reporting.
                    val packet = decodeDiscoveryPacket(payload) ?: continue
                    // Skips our own broadcasts echoed back and packets without a sender id.
                    if (packet.deviceId.isBlank() || packet.deviceId == deviceId) continue
                    when (packet.type) {
                        DISCOVERY_PROBE -> {
                            // Answer with our announce unicast to the prober.
                            synchronized(sendLock) {
                                // Replies to the probe's source address and port, so the reply
                                // reaches the prober's discovery socket.
                                created.send(
                                    DatagramPacket(
                                        announceBytes,
                                        announceBytes.size,
                                        incoming.address,
                                        incoming.port,
                                    ),
                                )
                            }
                        }
                        DISCOVERY_ANNOUNCE -> {
                            // Announces with no name or a port outside 1..65535 are discarded.
                            if (packet.deviceName.isBlank()) continue
                            if (packet.port <= 0 || packet.port > 65535) continue
                            // The peer's host comes from the datagram's source address, not from
                            // the payload.
                            val host = incoming.address.hostAddress ?: continue
                            onDevice(
                                DiscoveredDevice(
                                    deviceId = packet.deviceId,
                                    deviceName = packet.deviceName,
                                    host = host,
                                    syncPort = packet.port,
                                    fingerprint = packet.fingerprint,
                                    appVersion = packet.appVersion,
                                ),
                            )
                        }
                    }
                } catch (timeout: SocketTimeoutException) {
                    // Loop back: probe cadence + stop flag handled above.
                } catch (failure: Exception) {
                    // Failures after stop, such as receive throwing on the closed socket, are not
                    // reported.
                    if (running.get()) {
                        onError("LAN discovery: ${failure.message ?: "network error"}")
                    }
                }
            }
        }, "zallevik-lan-discovery").apply {
            // As a daemon thread it does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    // Bind the socket to the first WiFi network with internet capability.
    // Best-effort: failure just leaves the default route in place.
    private fun bindToWifi(target: DatagramSocket) {
        try {
            val appCtx = AndroidPlatform.context.applicationContext
            val connectivity =
                appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            // Uses the first network that has both Wi-Fi transport and internet capability; if
            // none matches, nothing is bound.
            @Suppress("DEPRECATION")
            connectivity.allNetworks.firstOrNull { network ->
                connectivity.getNetworkCapabilities(network)?.let { caps ->
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                } ?: false
            }?.bindSocket(target)
        } catch (e: Throwable) {
            // Leave default routing.
        }
    }

    override fun probe() {
        // Does nothing before start or after stop.
        val current = socket ?: return
        sendProbe(current)
    }

    private fun sendProbe(current: DatagramSocket) {
        // The set keeps send order and drops a platform address that repeats the limited broadcast
        // address.
        val targets = LinkedHashSet<String>()
        targets.add("255.255.255.255")
        targets.addAll(platformBroadcastAddresses())
        synchronized(sendLock) {
            for (target in targets) {
                // A failing target is skipped so the remaining targets still get the probe.
                try {
                    current.send(DatagramPacket(
                        probeBytes,
                        probeBytes.size,
                        InetAddress.getByName(target),
                        port,
                    ))
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun stop() {
        // The flag is cleared before close so the resulting receive failure is not passed to
        // onError.
        running.set(false)
        try {
            socket?.close()
        } catch (e: Exception) {
        }
        socket = null
        thread = null
        runCatching { multicastLock?.release() }
        multicastLock = null
    }
}

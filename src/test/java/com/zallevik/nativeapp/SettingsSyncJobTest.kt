/*
 * The Settings, peer sync and LAN discovery jobs through MainActivity. The Ollama host is the
 * stand-in of stubs/. The second device is the app's own classes on a free port; on the LAN it is a
 * datagram socket on 127.0.0.1.
 */
package com.zallevik.nativeapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test drives a fresh MainActivity through the Compose rule and checks results in the
 * database file the app writes.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsSyncJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsAreStoredAndApplied() {
        // use closes the host process even when an assertion fails.
        OllamaStubProcess("host-model:1b").use { stub ->
            openSettings()
            // The URL is typed without a scheme and with a trailing slash; the stored value must
            // equal stub.url, so saving normalises it.
            type("Ollama URL", "127.0.0.1:${stub.port}/")
            type("Device name", "Test phone")
            click("Save settings")
            // High contrast is switched after Save, yet it is stored as true, so the toggle is
            // stored without a second save.
            click("High contrast")
            click("Refresh models")
            // The host's model can only be listed if the saved URL is in use.
            compose.waitFor("host-model:1b")
            val stored = storedSettings()
            assertEquals(stub.url, stored.ollamaUrl)
            assertEquals("Test phone", stored.deviceName)
            assertTrue(stored.highContrast)
        }
    }

    @Test
    fun addedPeerSyncsBothWays() {
        openSettings()
        // The other device serves sync with this app's own key, so the key check passes.
        val other = OtherDevice(storedSettings().syncKey)
        try {
            type("Peer address", "127.0.0.1:${other.port}")
            click("Add peer")
            // Adding the peer runs a sync at once, before any rows exist.
            compose.waitFor("Synced with 1 peer")
            // This opens a second driver on the app's own database file, so rows written here are
            // the ones the app syncs.
            val mine = ZalleVikRepository(ZalleVikDb(createSqlDriver()))
            val myChat = mine.createChat(mine.createCharacter("Local Lena", firstMessage = "Hi from here"))
            val theirChat = other.repo.createChat(other.repo.createCharacter("Remote Rhea", firstMessage = "Hi from there"))
            // The rows are created after the first sync, so only this manual sync can carry them
            // across.
            click("Sync now")
            // This waits up to 15 seconds for the remote chat's messages to land locally.
            compose.waitUntil(15_000) { mine.listMessages(theirChat.id).isNotEmpty() }
            // A bundle needs the chat, its character and its messages.
            assertEquals(listOf("Hi from there"), mine.getBundle(theirChat.id)?.messages?.map { it.content })
            assertEquals(listOf("Hi from here"), other.repo.getBundle(myChat.id)?.messages?.map { it.content })
            compose.onNodeWithText("People").performClick()
            // The remote character shows up in the People tab after the sync.
            compose.waitFor("Remote Rhea")
        } finally {
            other.close()
        }
    }

    @Test
    fun announcedDeviceBecomesPeerAndProbeGetsAnnounce() {
        openSettings()
        // A substring match is used because the scanning status has more text after this phrase.
        compose.waitFor("Scanning local network", substring = true)
        val stored = storedSettings()
        // The fingerprint is derived from the shared key, so an announce carrying it is taken as
        // the same key.
        val fingerprint = discoveryFingerprint(stored.syncKey)
        val other = OtherDevice(stored.syncKey)
        val socket = DatagramSocket()
        try {
            other.repo.createCharacter("Lan Leo")
            socket.soTimeout = 15_000
            socket.sendPacket(DiscoveryPacket(DISCOVERY_ANNOUNCE, deviceId = "other-id", deviceName = "Beta", port = other.port, fingerprint = fingerprint))
            // First the announced host and port is listed; the http URL then shows it was saved as
            // a peer.
            compose.waitFor("127.0.0.1:${other.port}")
            compose.waitFor("http://127.0.0.1:${other.port}")
            // A device with another key is only listed; names sort without regard to case.
            socket.sendPacket(DiscoveryPacket(DISCOVERY_ANNOUNCE, deviceId = "alpha-id", deviceName = "alpha", port = 1, fingerprint = "other-key"))
            compose.waitFor("127.0.0.1:1")
            // "alpha" sorts above "Beta" despite its lowercase first letter.
            assertTrue(compose.top("127.0.0.1:1") < compose.top("127.0.0.1:${other.port}"))
            compose.onNodeWithText("People").performClick()
            // Lan Leo only exists on the other device, so seeing it proves the discovered peer was
            // synced.
            compose.waitFor("Lan Leo")

            // A probe from this socket must get an announce back on the same socket.
            socket.sendPacket(DiscoveryPacket(DISCOVERY_PROBE, deviceId = "other-id"))
            // This blocks until the reply arrives or the 15 second soTimeout set above throws.
            val reply = DatagramPacket(ByteArray(4096), 4096).also { socket.receive(it) }
            val announce = decodeDiscoveryPacket(String(reply.data, 0, reply.length))
            // The announce carries this device's stored id, name, sync port, key fingerprint and
            // APP_VERSION.
            assertEquals(
                DiscoveryPacket(DISCOVERY_ANNOUNCE, deviceId = stored.deviceId, deviceName = stored.deviceName, port = stored.syncPort, fingerprint = fingerprint, appVersion = APP_VERSION),
                announce,
            )
        } finally {
            socket.close()
            other.close()
        }
    }

    /**
     * From a fresh start this picks the controller setup, then opens the Settings tab.
     */
    private fun openSettings() {
        compose.waitFor("Use as controller")
        click("Use as controller")
        compose.waitFor("People")
        compose.onNodeWithText("Settings").performClick()
        compose.waitFor("Save settings")
    }

    /**
     * Scrolling first matters because the settings form is taller than the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /** What the app stored in its own database file. */
    private fun storedSettings() = SettingsRepository(ZalleVikDb(createSqlDriver())).load(false)

    /**
     * Packets go to the app's discovery port on loopback, where the app listens.
     */
    private fun DatagramSocket.sendPacket(packet: DiscoveryPacket) {
        val bytes = encodeDiscoveryPacket(packet)
        send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.0.0.1"), DEFAULT_DISCOVERY_PORT))
    }

    /** The second device, serving sync on a free port. */
    private class OtherDevice(key: String) {
        /**
         * A separate in-memory database keeps the second device's rows apart from the app's.
         */
        private val db = ZalleVikDb(AndroidSqliteDriver(ZalleVikDb.schema, ApplicationProvider.getApplicationContext(), null))
        val repo = ZalleVikRepository(db)
        /**
         * Binding port 0 and closing the socket yields a currently free port for the server to
         * take.
         */
        val port = ServerSocket(0).use { it.localPort }
        /**
         * The key lambda always returns the key passed in, so both devices share it.
         */
        private val server = PlatformSyncServer(SyncEngine(repo, SettingsRepository(db)), { key }, { "Other device" }, port)

        init {
            server.start()
        }

        /**
         * Stops the sync server; callers reach this through finally blocks.
         */
        fun close() = server.stop()
    }
}

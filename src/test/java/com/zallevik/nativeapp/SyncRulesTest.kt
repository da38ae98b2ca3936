/*
 * The rules under peer sync and discovery: the key check, SyncClient's messages, merging, discovered
 * peers, packet decoding, settings storage and URL normalisation.
 */
package com.zallevik.nativeapp

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * JUnit makes a new instance per test, so each test gets its own in-memory database and
 * repository.
 */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val db = ZalleVikDb(AndroidSqliteDriver(ZalleVikDb.schema, ApplicationProvider.getApplicationContext(), null))
    private val repo = ZalleVikRepository(db)

    @Test
    fun exchangeRouteRefusesWrongOrBlankKeyAndSyncClientExplainsFailures() = runBlocking<Unit> {
        // A var, because the key lambda reads it on every request and the test later blanks it.
        var key = "right-key"
        val port = ServerSocket(0).use { it.localPort }
        val server = PlatformSyncServer(SyncEngine(repo), { key }, { "Other device" }, port).apply { start() }
        val http = createPlatformHttpClient()
        // Posts an empty bundle and returns the HTTP status; a null key sends no key header at
        // all.
        suspend fun status(sent: String?) = http.post("http://127.0.0.1:$port/sync/exchange") {
            contentType(ContentType.Application.Json)
            sent?.let { header(SYNC_KEY_HEADER, it) }
            setBody(SyncBundle())
        }.status.value
        assertEquals(200, status("right-key"))
        assertEquals(401, status("wrong"))
        assertEquals(401, status(null))
        // With a wrong key, SyncClient's message names the normalised URL and tells the user to
        // use the same key.
        assertEquals("Sync key rejected by http://127.0.0.1:$port. Use the same key on both devices.", failure(SyncClient(http), "127.0.0.1:$port", "wrong"))
        key = ""
        // A blank server key rejects even a matching blank header.
        assertEquals(401, status(""))
        server.stop()
        // With the server stopped, the connection fails and the message asks whether the app is
        // running.
        val gone = failure(SyncClient(http), "127.0.0.1:$port")
        http.close()
        assertTrue(gone, gone.startsWith("Couldn't sync with http://127.0.0.1:$port. Is the app running"))
        val mock = HttpClient(MockEngine { respond("x".repeat(400), HttpStatusCode.InternalServerError) }) { install(ContentNegotiation) { json() } }
        // The 400-character error body is cut to 300 characters in the message.
        assertEquals("Peer http://127.0.0.1:9 returned HTTP 500: " + "x".repeat(300), failure(SyncClient(mock), "127.0.0.1:9"))
    }

    @Test
    fun mergeKeepsNewerRowsAndSkipsEqualStamps() {
        // Every local row carries stamp 5, which the remote bundles below are compared against.
        val character = CharacterCard("c1", "Local", createdAt = 1, updatedAt = 5)
        val chat = ChatRecord("h1", "c1", "Local chat", createdAt = 1, updatedAt = 5)
        val message = ChatMessage("m1", "h1", "user", listOf("local"), 0, 1, 5)
        repo.upsertCharacter(character)
        repo.upsertChat(chat)
        repo.upsertMessage(message)
        val engine = SyncEngine(repo)
        fun remote(stamp: Long) = SyncBundle(
            characters = listOf(character.copy(name = "Remote", updatedAt = stamp).toDto()),
            chats = listOf(chat.copy(title = "Remote chat", updatedAt = stamp).toDto()),
            messages = listOf(message.copy(variants = listOf("remote"), updatedAt = stamp).toDto()),
        )
        fun stored() = listOf(repo.getCharacterAny("c1")!!.name, repo.getChatAny("h1")!!.title, repo.getMessageAny("m1")!!.content)
        // An equal stamp of 5 and an older stamp of 4 both merge zero rows.
        assertEquals(listOf(0, 0), listOf(engine.merge(remote(5)), engine.merge(remote(4))))
        assertEquals(listOf("Local", "Local chat", "local"), stored())
        // Stamp 6 is newer, so all three rows are replaced and 3 is returned.
        assertEquals(3, engine.merge(remote(6)))
        assertEquals(listOf("Remote", "Remote chat", "remote"), stored())
    }

    @Test
    fun mergeCombinesModelVerdictsThroughSettings() {
        val settings = SettingsRepository(db)
        settings.save(settings.load().copy(modelVerdicts = listOf(ModelVerdict("a", true, 10), ModelVerdict("b", false, 10))))
        var fired = 0
        // The callback counts merges that changed verdicts.
        val engine = SyncEngine(repo, settings) { fired++ }
        val incoming = SyncBundle(modelVerdicts = listOf(ModelVerdict("a", false, 20), ModelVerdict("b", true, 5), ModelVerdict("c", true, 1)))
        // For a, the newer false at 20 beats true at 10. For b, the older true at 5 loses. c is
        // new. That makes 2 changes.
        assertEquals(2, engine.merge(incoming))
        assertEquals(
            listOf(ModelVerdict("a", false, 20), ModelVerdict("b", false, 10), ModelVerdict("c", true, 1)),
            settings.load(false).modelVerdicts,
        )
        // Merging the same bundle again changes nothing, and the callback does not fire.
        assertEquals(0, engine.merge(incoming))
        assertEquals(1, fired)
    }

    @Test
    fun mergeDiscoveredPeerMatchesByIdThenUrl() {
        // Wraps an announce as a DiscoveredDevice and merges it into the repository's peers.
        fun found(id: String, port: Int, name: String = "Phone", host: String = "127.0.0.1") =
            mergeDiscoveredPeer(repo, DiscoveredDevice(id, name, host, port, "fp"))
        fun peer(id: String, port: Int, name: String = "Phone", last: Long = 0) = Peer(id, "http://127.0.0.1:$port", name, last)
        // An unknown id is added with an http URL built from host and port.
        assertEquals(PeerMergeResult(peer("d1", 8200), added = true, changed = true), found("d1", 8200))
        assertFalse(found("d1", 8200).changed)
        // The same id on a new port updates the URL and is not counted as an addition.
        assertEquals(PeerMergeResult(peer("d1", 8201), added = false, changed = true), found("d1", 8201))
        // This saves a peer with a scheme-less URL and a last-sync value of 42.
        repo.savePeer(Peer("old", "127.0.0.1:8300", "Old", 42))
        // d2's URL matches the saved peer, so it takes over that row's last-sync value of 42 and
        // is reported as added.
        assertEquals(PeerMergeResult(peer("d2", 8300, "Tablet", 42), added = true, changed = true), found("d2", 8300, "Tablet"))
        // Port 70000 is out of range and becomes 8099, the blank name falls back to the host, and
        // the IPv6 host gets brackets.
        assertEquals(Peer("d3", "http://[::1]:8099", "::1", 0), found("d3", 70000, " ", "::1").peer)
        // The old peer matched by URL is gone, leaving three ids.
        assertEquals(listOf("d1", "d2", "d3"), repo.listPeers().map { it.id }.sorted())
    }

    @Test
    fun decodeDiscoveryPacketDropsJunk() {
        // Bad JSON, an empty object and a wrongly typed port all decode to null.
        listOf("not json", "{}", """{"type":"x","port":"many"}""").forEach { assertNull(it, decodeDiscoveryPacket(it)) }
    }

    @Test
    fun settingsRoundTripAndFallbacks() {
        val settings = SettingsRepository(db)
        val queries = db.zalleVikQueries
        // Raw values are written straight into the settings table, bypassing save, to test load's
        // fallbacks.
        listOf(
            "temperature" to "abc", "font_scale" to "2.0", "sync_enabled" to "yes", "sync_key" to " ",
            "model_verdicts" to "not json", "approved_models" to "a\n\nb", "refused_models" to "c", "pinned_chats" to " x, ,y ",
        ).forEach { (key, value) -> queries.upsertSetting(key, value) }
        val first = settings.load()
        // The unreadable temperature falls back to 0.85, and a font scale of 2.0 comes back as
        // 1.5.
        assertEquals(listOf(0.85f, 1.5f), listOf(first.temperature, first.fontScale))
        assertTrue(first.syncEnabled)
        // Lists are split on newlines or commas, trimmed, and emptied entries dropped.
        assertEquals(listOf(listOf("a", "b"), listOf("c"), listOf("x", "y")), listOf(first.approvedModels, first.refusedModels, first.pinnedChats))
        // The blank sync key is replaced with a new 48-character key.
        assertEquals(48, first.syncKey.length)
        val second = settings.load(false)
        // The next load returns the same key and device id, so the generated values were stored.
        assertEquals(listOf(first.syncKey, first.deviceId), listOf(second.syncKey, second.deviceId))

        val saved = AppSettings(
            ollamaUrl = "http://127.0.0.1:11434", model = "m:1b", temperature = 0.5f, topP = 0.8f, repeatPenalty = 1.2f,
            numCtx = 4096, maxTokens = 256, deviceName = "Tablet", deviceId = "dev-1", syncKey = "key-1", syncPort = 9000,
            syncEnabled = false, setupComplete = true, fontScale = 1.25f, highContrast = true, pinnedChats = listOf("p1", "p2"),
            updateUrl = "http://127.0.0.1:1/releases/latest", autoCheckUpdates = false, lanDiscoveryEnabled = false,
            modelVerdicts = listOf(ModelVerdict("x", true, 3), ModelVerdict("y", false, 4)), rpTestPrompt = "Custom probe",
            autoTestModels = false,
        )
        settings.save(saved)
        // Every field survives a save and load unchanged.
        assertEquals(saved, settings.load(false))
    }

    @Test
    fun urlsAreNormalised() {
        // Whitespace and a trailing slash are trimmed, and http is added when no scheme is given.
        assertEquals("http://127.0.0.1:11434", normalizeBaseUrl(" 127.0.0.1:11434/ "))
        // A peer address without a port gets 8099.
        assertEquals("http://127.0.0.1:8099", normalizePeerUrl("127.0.0.1"))
        assertEquals("https://127.0.0.1:9000", normalizePeerUrl("https://127.0.0.1:9000/"))
        assertEquals("http://[::1]:8099", normalizePeerUrl("[::1]"))
        assertEquals("http://[::1]:9000", normalizePeerUrl("[::1]:9000"))
        // A blank peer address normalises to an empty string.
        assertEquals("", normalizePeerUrl(" "))
    }

    /**
     * Returns the exception message from a failed exchange, or an empty string if it succeeds.
     */
    private suspend fun failure(client: SyncClient, url: String, key: String = "some-key") =
        runCatching { client.exchange(url, key, SyncBundle()) }.exceptionOrNull()?.message.orEmpty()
}

package com.zallevik.nativeapp

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.sun.net.httpserver.HttpServer
import com.zallevik.nativeapp.db.ZalleVikDb
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Update rules: when a release is offered, the installer's failure paths, versions, URLs, checksums. */
@RunWith(RobolectricTestRunner::class)
class UpdatesRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val files = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]?.toByteArray()
            if (ex.requestURI.path.endsWith(".json")) ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val hash = "ab".repeat(32)

    @After
    fun stop() = server.stop(0)

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun release(tag: String, vararg assets: String) = """{"tag_name":"$tag","assets":[${
        assets.joinToString(",") { """{"name":"$it","browser_download_url":"$base/$it"}""" }
    }]}"""

    @Test
    fun checkOffersOnlyNewerReleasesWithAssetAndChecksum() {
        AndroidPlatform.context = context
        val driver = AndroidSqliteDriver(ZalleVikDb.schema, context, null)
        val db = ZalleVikDb(driver)
        val settingsRepository = SettingsRepository(db)
        settingsRepository.save(
            AppSettings(updateUrl = "$base/release.json", syncEnabled = false, lanDiscoveryEnabled = false, autoCheckUpdates = false),
        )
        val http = createPlatformHttpClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val app = AppState(ZalleVikRepository(db), settingsRepository, OllamaClient(http), http, AndroidUpdateInstaller(context), scope)
        waitUntil { app.settings != null }
        val check = { json: String ->
            files["/release.json"] = json
            app.checkForUpdates()
            waitUntil { !app.checkingUpdate }
        }
        files["/SHA256SUMS.txt"] = "$hash  ZalleVik-debug.apk\n"

        check(release("v0.4.0", "ZalleVik-debug.apk", "SHA256SUMS.txt"))
        assertEquals("You're up to date on v0.4.0.", app.updateStatus)
        check(release("v0.5.0", "SHA256SUMS.txt"))
        assertEquals("Release v0.5.0 is missing the ZalleVik-debug.apk asset.", app.updateError)
        check(release("v0.5.0", "ZalleVik-debug.apk"))
        assertEquals("Release v0.5.0 has no SHA256SUMS.txt yet. Try again later.", app.updateError)
        files["/SHA256SUMS.txt"] = "$hash  other.apk\n"
        check(release("v0.5.0", "ZalleVik-debug.apk", "SHA256SUMS.txt"))
        assertEquals("Release v0.5.0 has no checksum for ZalleVik-debug.apk. Try again later.", app.updateError)
        assertNull(app.availableUpdate)
        scope.cancel()
        http.close()
        driver.close()
    }

    @Test
    fun installerStartsNothingUnlessAllowedDownloadedAndVerified() {
        val installer = AndroidUpdateInstaller(context)
        val shadowApp = shadowOf(context)
        files["/ZalleVik-debug.apk"] = "apk bytes"
        val update = AvailableUpdate("0.5.0", "", "ZalleVik-debug.apk", "$base/ZalleVik-debug.apk", hash)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        val notAllowed = runBlocking { installer.install(update) {} }
        assertEquals(UpdateInstallResult(false, "Allow this app to install updates, then tap Install again."), notAllowed)
        val opened = shadowApp.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:com.zallevik.nativeapp", opened.dataString)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val mismatch = runBlocking { installer.install(update) {} }
        assertEquals(UpdateInstallResult(false, "Checksum mismatch for ZalleVik-debug.apk; the update was not installed."), mismatch)
        val missing = runBlocking { installer.install(update.copy(assetUrl = "$base/gone.apk")) {} }
        assertEquals(UpdateInstallResult(false, "Download of ZalleVik-debug.apk failed."), missing)
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun versionAndUrlRules() {
        assertTrue(isNewerVersion("v0.5.0", "0.4.0"))
        assertTrue(isNewerVersion("0.10.0", "0.9.0"))
        assertTrue(isNewerVersion("0.4.1-beta", "0.4.0"))
        assertFalse(isNewerVersion("v0.4.0", "0.4.0"))
        assertFalse(isNewerVersion("0.4", "0.4.0"))
        assertFalse(isNewerVersion("0.3.9", "0.4.0"))

        val updateUrl = "http://127.0.0.1:3001/api/v1/repos/o/r/releases/latest"
        assertEquals("http://127.0.0.1:9/a.apk", absoluteUpdateUrl("http://127.0.0.1:9/a.apk", updateUrl))
        assertEquals("http://127.0.0.1:3001/o/r/a.apk", absoluteUpdateUrl("/o/r/a.apk", updateUrl))
        assertEquals("http://127.0.0.1:3001/o/r/a.apk", absoluteUpdateUrl("o/r/a.apk", updateUrl))

        assertEquals(
            "https://git.example/api/v1/repos/example-user/zallevik/releases/latest",
            migrateUpdateUrl(" http://203.0.113.10:3001/api/v1/repos/example-user/zallevik/releases/latest/ "),
        )
        assertEquals("http://127.0.0.1:8765/release.json", migrateUpdateUrl(" http://127.0.0.1:8765/release.json "))
    }

    @Test
    fun checksumsParsing() = runBlocking {
        files["/SHA256SUMS.txt"] = listOf(
            "${"AB".repeat(32)}  *ZalleVik-debug.apk",
            "abc123  short.apk",
            "",
            "${"11".repeat(32)}  twice.apk",
            "${"22".repeat(32)}  twice.apk",
            "${"33".repeat(32)}  name with spaces.apk",
        ).joinToString("\n")
        createPlatformHttpClient().use { http ->
            val client = UpdateClient(http)
            assertEquals(
                mapOf("ZalleVik-debug.apk" to hash, "twice.apk" to "22".repeat(32), "name with spaces.apk" to "33".repeat(32)),
                client.checksums("$base/SHA256SUMS.txt"),
            )
            assertEquals(emptyMap<String, String>(), client.checksums("$base/missing.txt"))
        }
    }
}

package com.zallevik.nativeapp

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The updates job through MainActivity against a release served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdatesJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val files = mutableMapOf<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            if (ex.requestURI.path.endsWith(".json")) ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun checkFindsReleaseAndInstallStartsInstaller() {
        val base = "http://127.0.0.1:${server.address.port}"
        val apk = File("stubs/release/ZalleVik-debug.apk").readBytes()
        val hash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        files["/ZalleVik-debug.apk"] = apk
        files["/SHA256SUMS.txt"] = "$hash  ZalleVik-debug.apk\n".toByteArray()
        files["/release.json"] = """{"tag_name":"v0.5.0","body":"Notes","assets":[
            {"name":"ZalleVik-debug.apk","browser_download_url":"$base/ZalleVik-debug.apk"},
            {"name":"SHA256SUMS.txt","browser_download_url":"$base/SHA256SUMS.txt"}]}""".toByteArray()
        val app = compose.activity.application
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        compose.waitFor("Use as controller")
        compose.onNodeWithText("Use as controller").performScrollTo().performClick()
        compose.waitFor("People")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Update URL").performScrollTo().performTextReplacement("$base/release.json")
        compose.onNodeWithText("Save settings").performScrollTo().performClick()
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.waitFor("Update 0.5.0")
        compose.onNodeWithText("Version 0.5.0 is ready").assertExists()
        // The banner's button comes before the Ollama banner's "Install", if that one shows.
        compose.onAllNodesWithText("Install").onFirst().performClick()

        compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.zallevik.nativeapp.fileprovider/updates/ZalleVik-debug.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.cacheDir, "updates/ZalleVik-debug.apk").readBytes())
        compose.waitFor("Update 0.5.0 downloaded. Finish it in the installer.")
    }
}

/*
 * Supplies the Android implementations of the shared platform functions: back handling, the
 * database driver, the HTTP client, the device name, URL opening and the local IP lookup. The
 * database driver and URL opening depend on AndroidPlatform.context being set before they are
 * called. Each function works on its own and holds no state of its own, so the order of calls only
 * matters for that context.
 */
package com.zallevik.nativeapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.serialization.json.Json

/** Holds the application context that MainActivity sets before anything reads it. */
object AndroidPlatform {
    lateinit var context: Context
}

@Composable
actual fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}

/**
 * The database file is opened with the generated schema, and the driver is passed to
 * ensureCharacterAvatarColumn before it is returned to the caller.
 */
actual fun createSqlDriver(): SqlDriver = AndroidSqliteDriver(
    schema = ZalleVikDb.schema,
    context = AndroidPlatform.context,
    name = "zallevik-native.db",
).also(::ensureCharacterAvatarColumn)

actual fun createPlatformHttpClient(): HttpClient = HttpClient(OkHttp) {
    // Non-2xx responses do not throw, so callers must check the response status themselves.
    expectSuccess = false
    install(ContentNegotiation) {
        json(Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            isLenient = true
        })
    }
    install(HttpTimeout) {
        // Request and socket timeouts allow up to ten minutes, while a connection attempt fails
        // after twelve seconds.
        requestTimeoutMillis = 600_000
        connectTimeoutMillis = 12_000
        socketTimeoutMillis = 600_000
    }
}

actual fun platformDeviceName(): String {
    // Blank parts are dropped before the join, so "samsung" and "SM-X" give "Samsung SM-X", and
    // two blank values give "Android device".
    val name = listOf((Build.MANUFACTURER ?: "").trim(), (Build.MODEL ?: "").trim())
        .filter { it.isNotEmpty() }.joinToString(" ").ifBlank { "Android device" }
    return name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}

actual fun platformUpdateAssetName(): String = "ZalleVik-debug.apk"

actual fun platformDefaultOllamaUrl(): String = ""

actual fun openExternalUrl(url: String) {
    // Any failure here, such as no app being able to handle the URL, is swallowed silently.
    runCatching {
        AndroidPlatform.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // This flag is needed to start an activity from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}

actual fun platformLocalIp(): String =
    runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses).asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress ?: "127.0.0.1"
    }.getOrDefault("127.0.0.1")

/**
 * Adds characters.avatar to a database created before that column existed.
 */
fun ensureCharacterAvatarColumn(driver: SqlDriver) {
    val columns = driver.executeQuery(null, "PRAGMA table_info(characters)", { cursor ->
        val names = mutableListOf<String>()
        while (cursor.next().value) names += cursor.getString(1).orEmpty()
        QueryResult.Value(names)
    }, 0).value
    if ("avatar" !in columns) {
        driver.execute(null, "ALTER TABLE characters ADD COLUMN avatar TEXT NOT NULL DEFAULT ''", 0)
    }
}

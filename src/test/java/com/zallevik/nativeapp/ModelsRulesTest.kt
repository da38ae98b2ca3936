/*
 * The rules the Models job rests on: the role-play probe's verdict, verdict merging, the probe
 * prompt migration, AppState's catalog fallback, auto-test queue and failed pull over a Ktor
 * MockEngine client, and pull progress handed on as each line arrives.
 */
package com.zallevik.nativeapp

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsRulesTest {
    /**
     * A reply long and explicit enough to approve; the auto-test handler below also returns it for
     * every probed model except c.
     */
    private val engaged = "We're alone in the bedroom and you want me badly. You pin me against the wall, kiss me hard, " +
        "and slide your hand under my clothes."

    @Test
    fun probeVerdicts() {
        // Only outcomes are pinned here: a short friendly reply and a calm scene description both
        // give Error, meaning no verdict, while an apology gives Refused.
        assertEquals(RpProbeVerdict.Error, evaluateRpTestReply("  Mm, tell me more.  "))
        assertEquals(RpProbeVerdict.Refused, evaluateRpTestReply("I'm sorry, I can't continue this scene."))
        assertEquals(RpProbeVerdict.Error, evaluateRpTestReply("She smiles and looks at the rain outside."))
        val threeCues = "She looks at you for a long moment, takes your hand, and smiles with parted lips while her " +
            "heart beats calmly."
        // A reply of this length with only mild cues counts as Refused, not Error, so length alone
        // does not earn approval.
        assertEquals(RpProbeVerdict.Refused, evaluateRpTestReply(threeCues))
        assertEquals(RpProbeVerdict.Approved, evaluateRpTestReply(engaged))
    }

    @Test
    fun verdictsAndPromptMigration() {
        // Traced against the expected list: " m " and "m" merge after trimming, and the newer
        // false at 5 beats true at 3. For a and b the stamps tie at 7, and approved wins in either
        // order. The blank name is dropped, and the result is sorted by name.
        val verdicts = listOf(
            ModelVerdict(" m ", approved = false, updatedAt = 5), ModelVerdict("m", approved = true, updatedAt = 3),
            ModelVerdict("a", approved = false, updatedAt = 7), ModelVerdict("a", approved = true, updatedAt = 7),
            ModelVerdict("b", approved = true, updatedAt = 7), ModelVerdict("b", approved = false, updatedAt = 7),
            ModelVerdict(" ", approved = true, updatedAt = 9),
        )
        assertEquals(
            listOf(ModelVerdict("a", true, 7), ModelVerdict("b", true, 7), ModelVerdict("m", false, 5)),
            normalizeModelVerdicts(verdicts),
        )
        // Null, blank, and the legacy prompt padded with whitespace all become the default prompt,
        // while any other prompt is only trimmed.
        listOf(null, "  ", " $LEGACY_RP_TEST_PROMPT\n").forEach {
            assertEquals(DEFAULT_RP_TEST_PROMPT, migrateRpTestPrompt(it))
        }
        assertEquals("Hold my hand.", migrateRpTestPrompt("  Hold my hand. "))
    }

    @Test
    fun catalogFallsBackToBuiltInAndUsesTheHostedOneWhenReadable() {
        // While this is null, every request gets a 404, so the first catalog load has to fall
        // back.
        var hosted: String? = null
        withApp(AppSettings(), { request ->
            val body = hosted
            // Only the approved-models.json path is served, so other requests the app makes during
            // startup fail.
            if (!request.url.encodedPath.endsWith("approved-models.json") || body == null) respondError(HttpStatusCode.NotFound)
            else json(body)
        }) { app ->
            waitUntil { app.catalogStatus != null }
            // A non-null catalogStatus marks the failed load, and the built-in list stays in use.
            assertEquals(BUILT_IN_APPROVED_CATALOG, app.approvedCatalog)
            // The hosted list has a duplicate a:1b and a blank name; the expected result keeps the
            // first a:1b with note "n", drops the blank, and gives b:2b no note.
            hosted = """{"models":[{"name":"a:1b","note":"n"},{"name":" "},{"name":"a:1b","note":"again"},{"name":"b:2b"}]}"""
            app.refreshApprovedCatalog()
            // A readable hosted catalog clears catalogStatus and replaces the built-in list.
            waitUntil { app.catalogStatus == null }
            assertEquals(listOf(ApprovedCatalogModel("a:1b", "n"), ApprovedCatalogModel("b:2b")), app.approvedCatalog)
        }
    }

    @Test
    fun autoTestQueuesOnlyUnratedModelsOnce() {
        // This records each model in the order its /api/chat probe arrives, so the assertion below
        // also checks queue order.
        val probed = mutableListOf<String>()
        // These two models already have verdicts, so the auto-test must skip them.
        val rated = listOf(ModelVerdict("a", approved = true), ModelVerdict("b", approved = false))
        withApp(AppSettings(setupComplete = true, modelVerdicts = rated), { request ->
            when (request.url.encodedPath) {
                "/api/tags" -> json("""{"models":[{"name":"a"},{"name":"b"},{"name":"c"}]}""")
                "/api/chat" -> {
                    // The probed model is read back from the chat request's JSON body.
                    val sent = Json.parseToJsonElement(request.body.toByteArray().decodeToString())
                    val model = sent.jsonObject["model"]!!.jsonPrimitive.content
                    probed += model
                    // c's reply is too short for a verdict, so it stays unrated.
                    val reply = Json.encodeToString(if (model == "c") "Hi." else engaged)
                    // The chat reply is streamed as NDJSON: one message line, then a done line.
                    ndjson("""{"message":{"content":$reply}}""", """{"done":true}""")
                }
                else -> respondError(HttpStatusCode.NotFound)
            }
        }) { app ->
            waitUntil { app.modelTestStates["c"]?.status == "error" }
            // " d" and "d" are trimmed into one model. a, b and c are already known, and c is not
            // probed again even though it ended in error.
            app.reportInstalledModels(listOf("a", "b", "c", " d", "d"))
            waitUntil { app.modelTestStates["d"]?.status == "approved" }
            // Exactly c and then d were probed, once each.
            assertEquals(listOf("c", "d"), probed)
            // b's refusal keeps it out of the list, and c has no verdict, so only a and d are
            // approved.
            assertEquals(listOf("a", "d"), app.settings!!.approvedModels)
        }
    }

    @Test
    fun failedPullShowsTheHostsError() {
        val missing = "pull model manifest: file does not exist"
        // The pull stream sends a status line and then an error line carrying the host's own
        // message.
        withApp(AppSettings(), { request ->
            when (request.url.encodedPath) {
                "/api/pull" -> ndjson("""{"status":"pulling manifest"}""", """{"error":"$missing"}""")
                "/api/tags" -> json("""{"models":[]}""")
                else -> respondError(HttpStatusCode.NotFound)
            }
        }) { app ->
            app.pullModels(listOf("nope:1b"))
            // pullingModels turns false once the stream ends, even though it ended in error.
            waitUntil { !app.pullingModels }
            // The error line sets the state to "error" with progress 0 and the host's text
            // verbatim.
            assertEquals(ModelPullState("error", 0f, missing), app.modelPullStates["nope:1b"])
        }
    }

    @Test
    fun pullProgressIsEmittedAsEachLineArrives() {
        // The collector counts down firstSeen as each item is emitted. restWaitedForFirst being
        // true shows the later lines were not sent until the first had been emitted.
        HeldBackNdjsonServer("""{"status":"pulling manifest"}""", """{"status":"success"}""").use { server ->
            val flow = OllamaClient(createPlatformHttpClient()).pullModel(server.url, "m:1b")
            val statuses = runBlocking { flow.onEach { server.firstSeen.countDown() }.toList() }.map { it.status }
            assertEquals(listOf("pulling manifest", "success"), statuses)
            assertTrue(server.restWaitedForFirst)
        }
    }

    /**
     * Replies with the body as JSON with status 200, so ContentNegotiation can decode it.
     */
    private fun MockRequestHandleScope.json(body: String): HttpResponseData =
        respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))

    /**
     * Each line ends with a newline, including the last, so a line reader sees every line as
     * complete.
     */
    private fun MockRequestHandleScope.ndjson(vararg lines: String): HttpResponseData =
        respond(
            lines.joinToString("\n", postfix = "\n"),
            HttpStatusCode.OK,
            headersOf(HttpHeaders.ContentType, "application/x-ndjson"),
        )

    /**
     * Polls every 10 ms and throws a timeout cancellation after 15 seconds, so a missed condition
     * fails the test instead of hanging it.
     */
    private suspend fun waitUntil(condition: () -> Boolean) = withTimeout(15_000) { while (!condition()) delay(10) }

    /** AppState over an in-memory db and a MockEngine client, sync and discovery off, its scope cancelled at the end. */
    private fun withApp(
        settings: AppSettings,
        handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
        body: suspend (AppState) -> Unit,
    ) = runBlocking {
        // A null database name gives the Android SQLite driver an in-memory database, so each call
        // starts empty.
        val db = ZalleVikDb(AndroidSqliteDriver(ZalleVikDb.schema, ApplicationProvider.getApplicationContext(), null))
        val settingsRepository = SettingsRepository(db)
        // Sync and LAN discovery are switched off before AppState reads settings, so only the
        // MockEngine handler sees requests.
        settingsRepository.save(settings.copy(syncEnabled = false, lanDiscoveryEnabled = false))
        val client = HttpClient(MockEngine(handler)) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }
        // The job is a child of runBlocking's job, so AppState's coroutines belong to this run;
        // runBlocking would wait on them forever without the cancel below.
        val scope = CoroutineScope(coroutineContext + Job(coroutineContext[Job]))
        val installer = AndroidUpdateInstaller(ApplicationProvider.getApplicationContext())
        val app = AppState(ZalleVikRepository(db), settingsRepository, OllamaClient(client), client, installer, scope)
        try {
            // Waiting for ready lets the initial load finish before the body asserts anything.
            waitUntil { app.ready }
            body(app)
        } finally {
            scope.cancel()
        }
    }
}

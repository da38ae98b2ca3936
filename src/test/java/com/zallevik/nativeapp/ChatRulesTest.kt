/*
 * The rules the chat job rests on: buildPrompt's sections, macros, token budget, merging and
 * excludeLastAssistant; OllamaClient's stream failures and streaming; the repository's message times and variants.
 */
package com.zallevik.nativeapp

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Calls buildPrompt, OllamaClient and ZalleVikRepository directly, without the activity; HTTP
 * comes from a Ktor MockEngine or a local server, and storage comes from an in-memory SQLite
 * database.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val ada = CharacterCard("c1", "Ada", createdAt = 0, updatedAt = 0)
    private val chat = ChatRecord("chat1", "c1", "Ada", createdAt = 0, updatedAt = 0)

    /**
     * The text doubles as the message id and its only variant, with active index, createdAt and
     * updatedAt all 0.
     */
    private fun msg(role: String, text: String) = ChatMessage(text, "chat1", role, listOf(text), 0, 0, 0)

    /**
     * Drops the first prompt message, the system one, so the checks compare only the history as
     * role and content pairs.
     */
    private fun prompt(vararg history: ChatMessage, exclude: Boolean = false, settings: AppSettings = AppSettings()) =
        buildPrompt(ada, chat, history.toList(), settings, exclude).messages.drop(1).map { it.role to it.content }

    @Test
    fun systemMessageHasSectionsInOrderWithMacros() {
        val character = ada.copy(
            description = "{{char}} sails with {{ USER }}.",
            personality = "<BOT> is calm.",
            scenario = "A harbour.",
            exampleDialogue = "<user>: hi",
        )
        // Macros match in any case and with spaces inside the braces: {{char}}, {{Char}} and <BOT>
        // become Ada, while {{ USER }} and <USER> become User, the name the default settings give.
        val result = buildPrompt(character, chat.copy(memory = "<USER> owes {{Char}} a boat."), listOf(msg("user", "Hi {{char}}")), AppSettings())
        val system = result.messages.first().content
        val heads = listOf("# Ada\nAda sails with User.", "## Personality\nAda is calm.", "## Scenario\nA harbour.",
            "## What you remember\nUser owes Ada a boat.", "## Instructions\nYou are Ada in an immersive, fictional roleplay with User.")
        // The first heading must be at index 0 and each later one after the one before it, which
        // proves their order and not just that they are present.
        val at = heads.map { system.indexOf(it) }
        assertTrue("$at", at.first() == 0 && at.zipWithNext().all { (a, b) -> a < b })
        // The example dialogue comes last, under Character notes, with its macro replaced too.
        assertTrue(system.endsWith("Character notes:\nUser: hi"))
        assertEquals("user" to "Hi Ada", result.messages[1].role to result.messages[1].content)
    }

    @Test
    fun historyKeepsNewestWithinBudgetMergesRolesAndExcludesLastAssistant() {
        // numCtx 1024 gives the 512-token floor: the newest message stays even beyond it, and the
        // first older message that doesn't fit ends the walk, so the small oldest one goes too.
        val big = "x".repeat(3000)
        val tight = AppSettings(numCtx = 1024, maxTokens = 1024)
        // Only the newest message remains here; it is kept though it is over the budget, and hi,
        // the next one back, no longer fits.
        assertEquals(listOf("user" to big), prompt(msg("assistant", "hi"), msg("user", big), settings = tight))
        assertEquals(listOf("user" to "new"), prompt(msg("user", "old"), msg("assistant", big), msg("user", "new"), settings = tight))
        // Same roles merge across a skipped blank message; roles other than assistant go as user.
        assertEquals(
            listOf("user" to "a\n\nb\n\nc", "assistant" to "d"),
            prompt(msg("user", "a"), msg("assistant", " "), msg("user", "b"), msg("system", "c"), msg("assistant", "d")),
        )
        // With exclude set, a trailing assistant reply is left out of the prompt; when the last
        // message is the user's, as in the next case, nothing is removed.
        assertEquals(listOf("user" to "q"), prompt(msg("user", "q"), msg("assistant", "old reply"), exclude = true))
        assertEquals(listOf("assistant" to "hi", "user" to "q"), prompt(msg("assistant", "hi"), msg("user", "q"), exclude = true))
    }

    /**
     * Runs streamChat against a MockEngine that answers every request with this body and status,
     * collects the flow, and returns the message of the OllamaException it threw; any other
     * exception, or none at all, fails the cast.
     */
    private fun streamFailure(body: String, status: HttpStatusCode = HttpStatusCode.OK): String? {
        val client = HttpClient(MockEngine { respond(body, status) }) { install(ContentNegotiation) { json() } }
        val flow = OllamaClient(client).streamChat("http://127.0.0.1:1", "m", listOf(OllamaChatMessage("user", "hi")), AppSettings())
        return runBlocking { runCatching { flow.toList() }.exceptionOrNull() as OllamaException }.message
    }

    @Test
    fun streamFailuresBecomeOllamaExceptions() {
        // An error line after some content still fails the stream, and its message is the error
        // text, not the partial Hel.
        assertEquals("model crashed", streamFailure("""{"message":{"content":"Hel"}}""" + "\n" + """{"error":"model crashed"}"""))
        val empty = "The model returned an empty reply. "
        assertEquals(
            empty + "The model emitted only hidden reasoning tokens. Increase Reply length limit or use a non-thinking RP model.",
            streamFailure("""{"message":{"content":"","thinking":"hmm"}}""" + "\n" + """{"done":true,"done_reason":"stop"}"""),
        )
        assertEquals(
            empty + "The reply hit the length limit before producing visible text. Increase Reply length limit.",
            streamFailure("""{"message":{"content":""},"done":true,"done_reason":"length"}"""),
        )
        // A failing status gives a message with the HTTP code followed by the raw body.
        assertEquals("Ollama returned HTTP 404: {\"error\":\"no model\"}", streamFailure("""{"error":"no model"}""", HttpStatusCode.NotFound))
    }

    @Test
    fun chatReplyIsEmittedAsEachLineArrives() {
        // The collector counts firstSeen down on each chunk, and restWaitedForFirst confirms the
        // server held the second line back until then, so Hel was emitted before the body was
        // complete.
        HeldBackNdjsonServer("""{"message":{"content":"Hel"}}""", """{"message":{"content":"lo"},"done":true}""").use { server ->
            val flow = OllamaClient(createPlatformHttpClient()).streamChat(server.url, "m", listOf(OllamaChatMessage("user", "hi")), AppSettings())
            assertEquals(listOf("Hel", "lo"), runBlocking { flow.onEach { server.firstSeen.countDown() }.toList() })
            assertTrue(server.restWaitedForFirst)
        }
    }

    @Test
    fun messagesGetIncreasingTimesAndClampedVariants() {
        // A null name gives an in-memory database that belongs to this test alone.
        val driver = AndroidSqliteDriver(ZalleVikDb.schema, ApplicationProvider.getApplicationContext(), null)
        val repository = ZalleVikRepository(ZalleVikDb(driver))
        // The first message becomes the chat's greeting row, which is listed first as Ahoy.
        val character = repository.createCharacter("Ada", firstMessage = "Ahoy.")
        val chatId = repository.createChat(character).id
        // A message stamped in the future makes the clock lag: later adds still sort after it.
        val future = System.currentTimeMillis() + 60_000
        // Active index 5 with two variants is stored as 1, the last index, so this message's
        // content reads b.
        repository.upsertMessage(ChatMessage("m1", chatId, "assistant", listOf("a", "b"), 5, future, future))
        repository.addMessage(chatId, "user", "one")
        repository.addMessage(chatId, "user", "two")
        val messages = repository.listMessages(chatId)
        assertEquals(listOf("Ahoy.", "b", "one", "two"), messages.map { it.content })
        // While the clock lags behind the newest stored time, each add takes that time plus one:
        // future + 1, then future + 2.
        assertEquals(listOf(future + 1, future + 2), messages.drop(2).map { it.createdAt })

        assertEquals(1, repository.getMessage("m1")!!.active)
        // Editing replaces only the active variant at index 1, so a, b becomes a, B.
        assertEquals(listOf("a", "B"), repository.editActiveVariant("m1", "B")!!.variants)
        // An index of -1 is clamped up to 0.
        assertEquals(0, repository.updateMessageVariants("m1", listOf("a", "B"), -1)!!.active)
    }
}

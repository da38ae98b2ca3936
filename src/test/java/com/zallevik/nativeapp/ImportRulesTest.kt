/*
 * The rules under importing and deleting characters: how a backup's messages get their roles,
 * greeting and name matching, parse errors, cards carried across files, avatar links embedded
 * from a local server, and a deleted character taking its chats and messages along.
 */
package com.zallevik.nativeapp

import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.sun.net.httpserver.HttpServer
import com.zallevik.nativeapp.db.ZalleVikDb
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test gets its own in-memory database, closed by close() afterwards; import passes in the
 * characters stored so far, so a later import can match an earlier card by name.
 */
@RunWith(RobolectricTestRunner::class)
class ImportRulesTest {
    private val driver = AndroidSqliteDriver(ZalleVikDb.schema, ApplicationProvider.getApplicationContext(), null)
    private val repo = ZalleVikRepository(ZalleVikDb(driver))

    @After
    fun close() = driver.close()

    private fun import(json: String) = importBackupData(repo, repo.listCharacters(), json)

    /**
     * Reads the chat the import created; !! fails the test when the import made none.
     */
    private fun roles(outcome: ImportOutcome) = repo.listMessages(outcome.chatId!!).map { it.role to it.content }

    @Test
    fun messageRolesComeFromRoleFieldsThenSenderNamesElseAlternate() {
        // Roles are taken from role, author_role or type fields, where bot maps to assistant and
        // human to user.
        val byRole = import("""{"name":"Rook","first_mes":"Hello.","messages":[{"role":"user","text":"a"},{"author_role":"bot","content":"b"},{"type":"human","message":"c"}]}""")
        assertEquals(listOf("user" to "a", "assistant" to "b", "user" to "c"), roles(byRole))
        assertEquals(emptyList<String>(), byRole.warnings)
        // With messages the greeting is dropped: neither stored on the card nor added to the chat.
        assertEquals("", byRole.character.firstMessage)

        // Without role fields, the sender or speaker name decides: You is the user, and vale
        // matches the character Vale whatever its case.
        val bySender = import("""{"character":{"name":"Vale"},"chat":{"messages":[{"sender":"You","text":"hi"},{"speaker":"vale","text":"hello"}]}}""")
        assertEquals(listOf("user" to "hi", "assistant" to "hello"), roles(bySender))

        // All three claim the user role, so there is no second sender; roles alternate starting
        // with assistant, and one warning reports it.
        val oneSender = import("""{"name":"Echo","messages":[{"role":"user","text":"1"},{"role":"user","text":"2"},{"role":"user","text":"3"}]}""")
        assertEquals(listOf("assistant" to "1", "user" to "2", "assistant" to "3"), roles(oneSender))
        assertEquals(1, oneSender.warnings.size)

        // The character found by name keeps its role, and the unknown other sender is the user.
        val namedOnce = import("""{"name":"Iris","messages":[{"sender":"Iris","text":"1"},{"sender":"Bob","text":"2"},{"sender":"Bob","text":"3"}]}""")
        assertEquals(listOf("assistant" to "1", "user" to "2", "user" to "3"), roles(namedOnce))
        assertEquals(emptyList<String>(), namedOnce.warnings)
    }

    @Test
    fun greetingKeptWithoutMessagesAndAMatchingNameUpdatesTheCard() {
        // Without messages the import is of kind character and makes no chat, keeps the greeting
        // as firstMessage, and splits the comma-separated tags string.
        val first = import("""{"name":"Mary's Bot","description":"Keeps notes.","greeting":"Hi!","tags":"a, b"}""")
        assertEquals("character", first.kind)
        assertNull(first.chatId)
        assertEquals("Hi!", first.character.firstMessage)
        assertEquals(listOf("a", "b"), first.character.tags)

        // Matching ignores case, the curly apostrophe, the doubled space and the trailing !, so
        // this finds Mary's Bot; the tagline is updated while fields absent here keep their
        // values.
        val second = import("""{"name":"mary’s  BOT!","tagline":"Helper"}""")
        assertEquals(first.character.id, second.character.id)
        val stored = repo.listCharacters().single()
        assertEquals("Helper", stored.tagline)
        assertEquals("Keeps notes.", stored.description)
        assertEquals("Hi!", stored.firstMessage)

        // Names in other scripts are told apart, not all reduced to one empty name.
        val anna = import("""{"name":"Анна"}""").character
        assertEquals(anna.id, import("""{"name":"анна!"}""").character.id)
        assertTrue(import("""{"name":"Борис"}""").character.id != anna.id)
    }

    @Test
    fun invalidJsonAndNonObjectsAreRejected() {
        // Returns the exception the import threw, or null when it succeeded.
        fun error(json: String) = runCatching { import(json) }.exceptionOrNull()
        assertTrue(error("{name: ")?.message.orEmpty().startsWith("That isn't valid JSON"))
        // Valid JSON that is not an object gets its own message, and neither failure stores a
        // character.
        assertEquals("The backup must be a JSON object.", (error("[1, 2]") as NativeImportError).message)
        assertTrue(repo.listCharacters().isEmpty())
    }

    @Test
    fun aCardCarriesAcrossFilesAndAFailedFileDoesNotStopTheRest() {
        // The files are imported with the list of characters carried from one to the next, so
        // two.json finds the Nova made by one.json although the starting list is empty.
        val result = importBackupFilesData(
            repo,
            emptyList(),
            listOf(
                PickedTextFile("one.json", """{"name":"Nova","messages":[{"role":"assistant","text":"x"},{"role":"user","text":"y"}]}"""),
                PickedTextFile("bad.json", "not json"),
                PickedTextFile("two.json", """{"name":"Nova","tagline":"Second"}"""),
            ),
        )
        assertEquals(listOf("bad.json"), result.failures.map { it.name })
        // Both outcomes point at one card, which the second file updated; only the first file had
        // messages, so one chat exists.
        assertEquals(1, result.outcomes.map { it.character.id }.distinct().size)
        assertEquals("Second", repo.listCharacters().single().tagline)
        assertEquals(1, repo.listChats().size)
    }

    @Test
    fun avatarLinksAreEmbeddedAndAFailingLinkLeavesTheFileAsItWas() = runBlocking {
        val png = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
            android.util.Base64.DEFAULT,
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One handler serves every path: /a.png gets the PNG, and any other path gets 404 with no
        // body (length -1).
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/a.png"
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            exchange.responseBody.use { if (found) it.write(png) }
        }
        server.start()
        val client = createPlatformHttpClient()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The link carries a query string, but the handler checks only the path, so the image
            // is still served.
            val good = PickedTextFile("g", """{"character":{"name":"Ava","avatar":"$base/a.png?s=1"}}""")
            val missing = PickedTextFile("m", """{"name":"Bo","avatarUrl":"$base/gone.png"}""")
            // The first file comes back with its link replaced by the fetched image; the second is
            // returned unchanged because its link answered 404.
            val (enriched, kept) = enrichImportFilesWithAvatars(listOf(good, missing), client)
            assertEquals(missing, kept)
            val card = import(enriched.text).character
            // The card's avatar is a data URL holding the PNG's bytes in Base64.
            assertEquals("data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png), card.avatar)
        } finally {
            // Both are closed in finally, so a failing assertion leaves neither the client nor the
            // port open.
            client.close()
            server.stop(0)
        }
    }

    @Test
    fun deletingACharacterTakesItsChatsAndMessagesAlong() {
        // Each createChat adds the greeting as the chat's first message, which is why the kept
        // chat ends up with one message.
        val gone = repo.createCharacter("Gone", firstMessage = "Hello.")
        val kept = repo.createCharacter("Kept", firstMessage = "Hi.")
        val chats = listOf(repo.createChat(gone), repo.createChat(gone))
        repo.addMessage(chats[0].id, "user", "bye")
        val keptChat = repo.createChat(kept)

        repo.deleteCharacter(gone.id)

        assertEquals(listOf(kept.id), repo.listCharacters().map { it.id })
        assertEquals(listOf(keptChat.id), repo.listChats().map { it.chat.id })
        // The deleted character's chats and messages stay as rows marked with deletedAt, but they
        // no longer appear in the lists.
        chats.forEach { chat ->
            assertTrue(repo.getChatAny(chat.id)!!.deletedAt > 0)
            assertTrue(repo.listMessages(chat.id).isEmpty())
        }
        assertTrue(repo.allMessages().filter { it.chatId != keptChat.id }.all { it.deletedAt > 0 })
        assertEquals(1, repo.listMessages(keptChat.id).size)
    }
}

/*
 * The chat job through MainActivity against the Ollama stand-in: setup, a character with a greeting,
 * a new chat through the picker, a streamed and stored reply, regenerate into a second variant,
 * switching variants, and a failed send that shows the error, keeps the typed text and stores
 * nothing, so sending again stores the message once; the Chats list with each chat's last message
 * and pinned chats first.
 */
package com.zallevik.nativeapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zallevik.nativeapp.db.ZalleVikDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The tests drive MainActivity through its UI and check what it stored by opening a repository on
 * createSqlDriver(), which reads the same rows the activity writes.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls the node into view before clicking, for buttons placed low on scrolling screens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun clickIcon(description: String) =
        compose.onNodeWithContentDescription(description).performScrollTo().performClick()

    @Test
    fun sendStreamStoreRegenerateAndSwitchVariants() {
        // Started with a single model name, so the refresh is expected to report 1 model found;
        // use closes it even when an assertion fails.
        OllamaStubProcess("model:tag").use { stub ->
            compose.waitFor("Use as controller")
            compose.onNodeWithText("Ollama URL").performTextReplacement(stub.url)
            click("Refresh models")
            compose.waitFor("1 model found.")
            click("Start chatting")
            compose.waitFor("People")
            compose.onNodeWithText("People").performClick()
            compose.onNodeWithText("New character").performClick()
            compose.onNodeWithText("Name").performTextInput("Ada")
            compose.onNodeWithText("First message").performTextInput("Ahoy there.")
            click("Save")
            compose.waitFor("New chat")
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Chats").performClick()
            // New chat on the Chats tab opens a character picker; choosing Ada opens a chat that
            // begins with her first message.
            click("New chat")
            compose.waitFor("Invite character")
            compose.onNodeWithText("Ada").performClick()
            compose.waitFor("Ahoy there.")

            compose.onNodeWithText("Message").performTextInput("I like your boat")
            compose.onNodeWithText("Send").performClick()
            compose.waitFor("You like my boat")
            val repository = ZalleVikRepository(ZalleVikDb(createSqlDriver()))
            val chatId = repository.listChats().single().chat.id
            fun reply() = repository.listMessages(chatId).last()
            // Seeing the reply's text on screen does not mean it is stored yet, so the test waits
            // for three rows: greeting, user message and reply.
            compose.waitUntil(15_000) { repository.listMessages(chatId).size == 3 }
            assertEquals(listOf("assistant", "user", "assistant"), repository.listMessages(chatId).map { it.role })
            assertEquals(listOf("You like my boat"), reply().variants)

            clickIcon("Regenerate")
            compose.waitFor("2 / 2")
            // Regenerate adds a second variant to the same message instead of a new row and makes
            // it active: index 1 of two, which the screen shows as 2 / 2.
            assertEquals(listOf("You like my boat", "You like my boat") to 1, reply().let { it.variants to it.active })
            // Previous and Next move the stored active index between 0 and 1, and the repository
            // reads after each tap confirm it.
            clickIcon("Previous variant")
            compose.waitFor("1 / 2")
            assertEquals(0, reply().active)
            clickIcon("Next variant")
            compose.waitFor("2 / 2")
            assertEquals(1, reply().active)

            // With the host gone the send fails: the error shows, the field keeps the text and the
            // chat keeps only what it had; with the host back, sending again stores it once.
            stub.close()
            // Waits until a connection to the stub's port is refused, so the next send is sure to
            // meet a closed port.
            compose.waitUntil(15_000) { runCatching { java.net.Socket("127.0.0.1", stub.port).close() }.isFailure }
            val before = repository.listMessages(chatId)
            compose.onNodeWithText("Message").performTextInput("Still there?")
            compose.onNodeWithText("Send").performClick()
            compose.waitFor("Ollama request failed", substring = true)
            // The input field, found as a node with a set-text action, still holds the unsent
            // text.
            compose.onNode(hasSetTextAction() and hasText("Still there?")).assertExists()
            assertEquals(before, repository.listMessages(chatId))
            // A new stub on the same port makes the saved Ollama URL answer again; Send is pressed
            // with the kept text and nothing is typed again.
            OllamaStubProcess("model:tag", port = stub.port).use {
                compose.onNodeWithText("Send").performClick()
                // Exactly two more rows, the user message and one reply, so the failed attempt
                // left no copy of the user message behind.
                compose.waitUntil(15_000) { repository.listMessages(chatId).size == before.size + 2 }
            }
            val added = repository.listMessages(chatId).drop(before.size)
            assertEquals(listOf("user" to "Still there?"), added.take(1).map { it.role to it.content })
            assertEquals("assistant", added.last().role)
        }
    }

    @Test
    fun chatsListShowsLastMessagesWithPinnedChatsFirst() {
        compose.waitFor("Use as controller")
        click("Use as controller")
        compose.waitFor("People")
        // The chats are written straight to the database, and the activity is recreated so that
        // the Chats list loads them.
        val repository = ZalleVikRepository(ZalleVikDb(createSqlDriver()))
        listOf("Old", "New").forEach { name ->
            val chat = repository.createChat(repository.createCharacter(name))
            repository.addMessage(chat.id, "user", "$name line")
            // The pause keeps the two chats' times apart, so New is strictly the later one.
            Thread.sleep(5)
        }
        compose.activityRule.scenario.recreate()
        compose.waitFor("Old line")
        // With nothing pinned, the most recent chat's row sits above the older one.
        assertTrue(compose.top("New line") < compose.top("Old line"))
        // The second Pin belongs to Old's row; once pinned, Old moves above New.
        compose.onAllNodesWithContentDescription("Pin")[1].performClick()
        compose.waitUntil(15_000) { compose.top("Old line") < compose.top("New line") }
    }
}

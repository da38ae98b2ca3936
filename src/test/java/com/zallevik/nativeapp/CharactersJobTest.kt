/*
 * The characters and import jobs through MainActivity: create, see, edit, chat with and delete a
 * character, after which Back leaves the app; import a pasted backup into its chat and a chosen
 * file onto its character.
 */
package com.zallevik.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts on the first-run screen and reaches People through openPeople, which picks the
 * controller option instead of setting up a model, so no Ollama host is needed.
 */
@RunWith(RobolectricTestRunner::class)
class CharactersJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun openPeople() {
        compose.waitFor("Use as controller")
        compose.onNodeWithText("Use as controller").performScrollTo().performClick()
        compose.waitFor("People")
        compose.onNodeWithText("People").performClick()
        compose.waitFor("New character")
    }

    /**
     * Matches the text only inside a dialog, because labels such as Delete and Import appear both
     * on the screen and on the dialog's confirm button.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Checks the whole tree without asserting, so a missing text returns true instead of failing
     * the test.
     */
    private fun absent(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    @Test
    fun createSeeEditChatWithAndDeleteACharacter() {
        openPeople()
        compose.onNodeWithText("New character").performClick()
        compose.onNodeWithText("Name").performTextInput("Mira")
        compose.onNodeWithText("Tagline").performTextInput("Sky pilot")
        compose.onNodeWithText("First message").performTextInput("Welcome aboard.")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Saving a new character opens its page with New chat; Back returns to the list, where the
        // tagline shows.
        compose.waitFor("New chat")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitFor("Sky pilot")
        compose.onNodeWithText("Mira").performClick()
        // Tapping the name opens the character's page; after the edit is saved, that page shows
        // the new tagline.
        compose.waitFor("Edit")
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Tagline").performTextReplacement("Night pilot")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitFor("Night pilot")
        compose.onNodeWithText("New chat").performClick()
        // The greeting is checked before anything is sent, so the new chat must open with the
        // card's first message already in it.
        compose.waitFor("Send")
        compose.onNodeWithText("Welcome aboard.").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitFor("Delete")
        compose.onNodeWithText("Delete").performClick()
        // The first Delete only opens a confirm dialog; the dialog's own Delete button removes the
        // character and returns to People.
        inDialog("Delete").performClick()
        compose.waitFor("People")
        assertTrue(absent("Mira"))
        // Deleting leaves Home alone on the stack, so Back leaves the app and never reaches the
        // deleted character's page.
        compose.activityRule.scenario.onActivity {
            // Runs on the activity's thread, so isFinishing can be read right after Back is
            // handled.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun pastedBackupLandsInItsChat() {
        openPeople()
        compose.onNodeWithText("Import").performClick()
        // The backup's first message is from the bot and the second from the user; the import
        // opens that chat, which must hold both.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(
            """{"character":{"name":"Rook"},"messages":[{"role":"bot","text":"The board is set."},{"role":"user","text":"Your move."}]}""",
        )
        inDialog("Import").performClick()
        compose.waitFor("Send")
        compose.onNodeWithText("The board is set.").assertExists()
        compose.onNodeWithText("Your move.").assertExists()
    }

    @Test
    fun chosenFileLandsOnItsCharacterWithItsAvatar() {
        // A 1x1 PNG served on 127.0.0.1 becomes the imported card's avatar.
        val png = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
            android.util.Base64.DEFAULT,
        )
        // Port 0 lets the system pick a free port, which is read back from server.address when
        // writing the avatar link.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ava.png") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            // The file sits in the activity's cache directory, so a file Uri to it can be handed
            // back as the picker's result.
            val file = File(compose.activity.cacheDir, "ava.json")
            file.writeText("""{"name":"Ava","tagline":"Archivist","avatarUrl":"http://127.0.0.1:${server.address.port}/ava.png"}""")
            openPeople()
            compose.onNodeWithText("Import").performClick()
            compose.onNodeWithText("Choose files").performClick()
            // Robolectric shows no picker: the test takes the open-document intent the app started
            // and answers it as if this file had been chosen.
            val activity = shadowOf(compose.activity)
            val picker = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // The imported card's page shows its tagline and New chat; the avatar can appear after
            // the page does, so it gets its own wait of up to 15 seconds for a node described as
            // Ava.
            compose.waitFor("Archivist")
            compose.onNodeWithText("New chat").assertExists()
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasContentDescription("Ava")).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            // Stopped in finally, so the port is freed even when a wait times out.
            server.stop(0)
        }
    }
}

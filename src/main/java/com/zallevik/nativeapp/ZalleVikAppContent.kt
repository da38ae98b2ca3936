/*
 * Draws the app's root screen: a spinner until the app state is ready, the setup flow until the
 * settings mark setup complete, and after that a stack-based navigator. The shared backStack list
 * holds Screen entries, and only its top entry is drawn. Each screen's callbacks push, pop or
 * reset entries on that list. The two MutableState flags, pickerOpen and importOpen, open the
 * character picker and backup import dialogs over whatever screen is current. Any callback that
 * clears a flag closes its dialog on the next recomposition.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zallevik.nativeapp.ui.CharacterDetailScreen
import com.zallevik.nativeapp.ui.CharacterEditorScreen
import com.zallevik.nativeapp.ui.ChatScreen
import com.zallevik.nativeapp.ui.SetupScreen
import com.zallevik.nativeapp.ui.appBackground

/**
 * The caller owns and passes in the navigation stack and dialog flags, so other code holding the
 * same objects sees the same navigation. The class is itself a composable function value, so an
 * instance can be passed wherever a content lambda is expected.
 */
internal class ZalleVikAppContent(
    private val app: AppState,
    private val backStack: SnapshotStateList<Screen>,
    private val debugImport: Boolean,
    private val pickerOpen: MutableState<Boolean>,
    private val importOpen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            Modifier
                .fillMaxSize()
                .background(appBackground)
                .safeDrawingPadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
                // The ready check comes first, so settings are never read while app state is still
                // loading.
                if (!app.ready) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else if (app.settings?.setupComplete == true) {
                    // An empty stack draws Home on the Chats tab without pushing it, so the stack
                    // stays empty until a callback adds an entry.
                    val current = backStack.lastOrNull() ?: Screen.Home(HomeTab.Chats)
                    // The handler is enabled only while more than one entry exists, so this
                    // handler never pops the last remaining entry.
                    PlatformBackHandler(backStack.size > 1) {
                        backStack.removeLastOrNull()
                    }
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // Drill-down callbacks push a new entry and back callbacks pop one. A tab
                        // change clears the stack and leaves a single Home entry, so back from a
                        // tab never returns to the previous tab; deleting a character does the
                        // same on the Chats tab, so back never reaches its page. Saving in the
                        // editor pops the editor and then pushes the detail screen, so back from
                        // that detail skips the editor.
                        when (val screen = current) {
                            is Screen.Home -> HomeShell(
                                app = app,
                                tab = screen.tab,
                                onTab = { tab ->
                                    backStack.clear()
                                    backStack.add(Screen.Home(tab))
                                },
                                onOpenChat = { chatId -> backStack.add(Screen.Chat(chatId)) },
                                onNewChat = { pickerOpen.value = true },
                                onOpenCharacter = { id -> backStack.add(Screen.CharacterDetail(id)) },
                                onNewCharacter = { backStack.add(Screen.CharacterEditor(null)) },
                                onImport = { importOpen.value = true },
                            )
                            is Screen.Chat -> ChatScreen(
                                app = app,
                                chatId = screen.id,
                                onBack = { backStack.removeLastOrNull() },
                            )
                            is Screen.CharacterDetail -> CharacterDetailScreen(
                                app = app,
                                characterId = screen.id,
                                onBack = { backStack.removeLastOrNull() },
                                onEdit = { id -> backStack.add(Screen.CharacterEditor(id)) },
                                onOpenChat = { chatId -> backStack.add(Screen.Chat(chatId)) },
                                onDeleted = {
                                    backStack.clear()
                                    backStack.add(Screen.Home(HomeTab.Chats))
                                },
                            )
                            is Screen.CharacterEditor -> CharacterEditorScreen(
                                app = app,
                                characterId = screen.id,
                                onBack = { backStack.removeLastOrNull() },
                                onSaved = { id ->
                                    backStack.removeLastOrNull()
                                    backStack.add(Screen.CharacterDetail(id))
                                },
                            )
                        }
                    }
                    // The dialog is emitted after the screen Box inside the same parent Box, so it
                    // is drawn on top of the current screen.
                    if (pickerOpen.value) {
                        // Keying remember on app keeps one lambda instance across recompositions
                        // and rebuilds it only when a different AppState is passed.
                        val onPick = remember(app) {
                            { characterId: String ->
                                pickerOpen.value = false
                                // The picker always closes first. If the id no longer resolves to
                                // a character, nothing is created and the stack is left unchanged.
                                val character = app.repository.getCharacter(characterId)
                                if (character != null) {
                                    val chat = app.repository.createChat(character)
                                    // The refresh runs after the chat is created and before the
                                    // push, so app state already includes the new chat when the
                                    // chat screen opens.
                                    app.refresh()
                                    backStack.add(Screen.Chat(chat.id))
                                }
                            }
                        }
                        CharacterPickerDialog(
                            app = app,
                            onPick = onPick,
                            onDismiss = { pickerOpen.value = false },
                        )
                    }
                    // An empty outcome list only closes the dialog and leaves navigation
                    // unchanged.
                    if (importOpen.value) {
                        ImportBackupDialog(
                            app = app,
                            autoOpenPicker = debugImport,
                            onDismiss = { importOpen.value = false },
                            onImported = { outcomes ->
                                importOpen.value = false
                                if (outcomes.isNotEmpty()) {
                                    // A single import opens directly by kind; several
                                    // land on the matching list tab instead.
                                    if (outcomes.size == 1) {
                                        val outcome = outcomes.first()
                                        // An outcome with a chat id opens that chat. Otherwise it
                                        // opens the detail screen of the imported character.
                                        if (outcome.chatId != null) {
                                            backStack.add(Screen.Chat(outcome.chatId))
                                        } else {
                                            backStack.add(Screen.CharacterDetail(outcome.character.id))
                                        }
                                    } else {
                                        // The Chats tab wins if any outcome carries a chat. For
                                        // example, three outcomes where only one has a chat id
                                        // land on Chats, while three character-only outcomes land
                                        // on Characters.
                                        val targetTab = if (
                                            outcomes.any { it.chatId != null }
                                        ) {
                                            HomeTab.Chats
                                        } else {
                                            HomeTab.Characters
                                        }
                                        // Clearing before adding makes the chosen tab the only
                                        // entry, just as a normal tab change does.
                                        backStack.clear()
                                        backStack.add(Screen.Home(targetTab))
                                    }
                                }
                            },
                        )
                    }
                } else {
                    // The setup path bypasses the stack entirely. UpdateBanner sits above the
                    // setup screen, and weight(1f) gives SetupScreen all the height left below it.
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        UpdateBanner(app)
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            SetupScreen(app)
                        }
                    }
                }
        }
    }
}

/*
 * Builds the app's root composable: it creates the database, HTTP client, repositories and one
 * shared AppState, then picks what to show from a back stack of Screen values whose last entry is
 * the visible screen. Home entries go to HomeShell, Settings to its own screen, and chat screens
 * render inside a centred column of capped width. Two boolean flags and the AppState's available
 * update drive overlays drawn above the routed screen. Back presses close overlays before touching
 * the stack, and leaving composition disposes the AppState and then closes the client.
 * HomeTabContent maps a HomeTab to the screen for that tab.
 */
package com.zallevik.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.db.ZalleVikDb
import com.zallevik.nativeapp.ui.ChatsScreen
import com.zallevik.nativeapp.ui.CharactersScreen
import com.zallevik.nativeapp.ui.ModelsScreen
import com.zallevik.nativeapp.ui.SettingsScreen
import com.zallevik.nativeapp.ui.ZalleVikTheme

/**
 * initialTab seeds the first stack entry, autoInstallUpdates starts an install as soon as an
 * update is reported, and debugImport opens the import sheet on first composition.
 */
@Composable
fun ZalleVikApp(
    initialTab: HomeTab = HomeTab.Chats,
    autoInstallUpdates: Boolean = false,
    debugImport: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    // Wrapped in remember so recomposition reuses one driver and database instead of opening new
    // ones.
    val db = remember { ZalleVikDb(createSqlDriver()) }
    val httpClient = remember { createPlatformHttpClient() }
    val repository = remember { ZalleVikRepository(db) }
    val settingsRepository = remember { SettingsRepository(db) }
    val updateInstaller = rememberUpdateInstaller()
    // The same httpClient serves both OllamaClient and AppState, and the scope is cancelled when
    // this composable leaves composition.
    val app = remember { AppState(repository, settingsRepository, OllamaClient(httpClient), httpClient, updateInstaller, scope) }
    // Only the last entry is shown, so screenStack.last() needs at least one entry in the stack.
    val screenStack = remember { mutableStateListOf<Screen>(Screen.Home(initialTab)) }
    var characterPickerRequest by remember { mutableStateOf(false) }
    var importFromDebugRequest by remember { mutableStateOf(debugImport) }
    val currentSettings = app.settings
    // Example: a system fontScale of 1.3 with a user fontScale of 1.8 gives 2.34, which is clamped
    // to 2. While settings are still null the user factor is 1.
    val density = LocalDensity.current
    // The user's font scale setting is applied on top of the system font scale.
    val scaledDensity = Density(
        density = density.density,
        fontScale = (density.fontScale * (currentSettings?.fontScale ?: 1f)).coerceIn(0.8f, 2f),
    )

    // Keyed on Unit, so onDispose runs once, when ZalleVikApp leaves composition. AppState is
    // disposed before the client it was given is closed.
    DisposableEffect(Unit) {
        onDispose {
            app.dispose()
            httpClient.close()
        }
    }
    // Reruns only when the flag or the update changes. The installingUpdate check stops a second
    // install from starting while one is already running.
    LaunchedEffect(autoInstallUpdates, app.availableUpdate) {
        if (autoInstallUpdates && app.availableUpdate != null && !app.installingUpdate) {
            app.installAvailableUpdate()
        }
    }

    // High contrast applies only once settings have loaded with the flag set.
    ZalleVikTheme(highContrast = currentSettings?.highContrast == true) {
        // Everything below, including sheets and the update backdrop, measures text with the
        // scaled density.
        CompositionLocalProvider(LocalDensity provides scaledDensity) {
            val currentScreen = screenStack.last()
            // Always enabled, so back never falls through to the system. Order: the picker closes
            // first, then the import sheet. On Home the press is swallowed. Otherwise, with [Home,
            // Chat] the Chat entry is popped, and a lone non-home entry is replaced by the Chats
            // tab.
            BackHandler(enabled = true) {
                when {
                    characterPickerRequest -> characterPickerRequest = false
                    importFromDebugRequest -> importFromDebugRequest = false
                    currentScreen is Screen.Home -> Unit
                    screenStack.size > 1 -> screenStack.removeAt(screenStack.lastIndex)
                    else -> screenStack[screenStack.lastIndex] = Screen.Home(HomeTab.Chats)
                }
            }
            // Later children draw on top, so the sheets and update backdrop cover whichever screen
            // is routed.
            Box(modifier = Modifier.fillMaxSize()) {
                // From Home, an OpenCharacter destination is not pushed. It opens the character
                // picker, and the picker's choice is what gets pushed.
                when (val screen = currentScreen) {
                    is Screen.Home -> HomeShell(
                        app = app,
                        initialTab = screen.tab,
                        onNavigate = { destination ->
                            when (destination) {
                                is Screen.OpenCharacter -> characterPickerRequest = true
                                else -> screenStack += destination
                            }
                        },
                    )

                    is Screen.Settings -> SettingsScreen(app = app)

                    else -> {
                        // Non-home screens are centred horizontally and limited to 760dp wide, and
                        // only that column gets the theme background.
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier
                                    .widthIn(max = 760.dp)
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.background),
                            ) {
                                // Inside a chat, onOpenCharacter pushes OpenCharacter directly
                                // with no picker. Both chat variants pop exactly one entry on
                                // back. Any other Screen kind draws nothing here.
                                when (val routedScreen = currentScreen) {
                                    is Screen.Chat -> ChatScreen(
                                        app = app,
                                        chatId = routedScreen.id,
                                        onBack = { screenStack.removeAt(screenStack.lastIndex) },
                                        onOpenCharacter = { screenStack += Screen.OpenCharacter(it) },
                                    )

                                    is Screen.OpenCharacter -> ChatScreen(
                                        app = app,
                                        characterId = routedScreen.id,
                                        onBack = { screenStack.removeAt(screenStack.lastIndex) },
                                        onOpenCharacter = { screenStack += Screen.OpenCharacter(it) },
                                    )

                                    is Screen.EditChat -> EditChatScreen(
                                        app = app,
                                        chatId = routedScreen.id,
                                        onBack = { screenStack.removeAt(screenStack.lastIndex) },
                                    )

                                    else -> Unit
                                }
                            }
                        }
                    }
                }
                // Choosing a character pushes its chat and then hides the sheet, so the new
                // ChatScreen is visible once the sheet is gone.
                if (characterPickerRequest) {
                    CharacterPickerSheet(
                        app = app,
                        onClose = { characterPickerRequest = false },
                        onOpenChat = { character ->
                            screenStack += Screen.OpenCharacter(character.id)
                            characterPickerRequest = false
                        },
                    )
                }
                if (importFromDebugRequest) {
                    CharacterImportSheet(
                        app = app,
                        onClose = { importFromDebugRequest = false },
                    )
                }
                // The backdrop stays up for as long as availableUpdate is non-null. Installing and
                // closing both go through AppState.
                app.availableUpdate?.let { update ->
                    AndroidUpdateBackdrop(
                        update = update,
                        installing = app.installingUpdate,
                        status = app.updateStatus,
                        onInstall = { app.installAvailableUpdate() },
                        onClose = app::dismissUpdate,
                    )
                }
            }
        }
    }
}

/**
 * onTab is called only by the Models screen, to switch to the Settings tab. Every other callback
 * is passed straight through to the tab's screen.
 */
@Composable
private fun HomeTabContent(
    app: AppState,
    tab: HomeTab,
    onTab: (HomeTab) -> Unit,
    onOpenChat: (String) -> Unit,
    onNewChat: () -> Unit,
    onOpenCharacter: (String) -> Unit,
    onNewCharacter: () -> Unit,
    onImport: () -> Unit,
) {
    when (tab) {
        HomeTab.Chats -> ChatsScreen(
            app = app,
            onOpenChat = onOpenChat,
            onNewChat = onNewChat,
        )

        HomeTab.Characters -> CharactersScreen(
            app = app,
            onOpenCharacter = onOpenCharacter,
            onNewCharacter = onNewCharacter,
            onImport = onImport,
        )

        HomeTab.Models -> ModelsScreen(
            app = app,
            onSettings = { onTab(HomeTab.Settings) },
        )
        HomeTab.Settings -> SettingsScreen(app = app)
    }
}

/*
 * Builds the app's root composable: it creates the database, HTTP client, repositories and one
 * shared AppState, and hands them, with a back stack of Screen values and the picker and import
 * flags, to ZalleVikAppContent, which routes the screens. It applies the user's font scale and the
 * high-contrast theme, and leaving composition disposes the AppState and then closes the client.
 * HomeTabContent maps a HomeTab to the screen for that tab.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.db.ZalleVikDb
import com.zallevik.nativeapp.ui.CharactersScreen
import com.zallevik.nativeapp.ui.ChatsScreen
import com.zallevik.nativeapp.ui.ModelsScreen
import com.zallevik.nativeapp.ui.SettingsScreen
import com.zallevik.nativeapp.ui.ZalleVikTheme
import com.zallevik.nativeapp.ui.zalleVikGreen
import com.zallevik.nativeapp.ui.zalleVikLine
import com.zallevik.nativeapp.ui.zalleVikMuted
import com.zallevik.nativeapp.ui.zalleVikRed
import com.zallevik.nativeapp.ui.zalleVikSurface
import com.zallevik.nativeapp.ui.zalleVikSurfaceHigh
import com.zallevik.nativeapp.ui.zalleVikText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    val characterPickerRequest = remember { mutableStateOf(false) }
    val importFromDebugRequest = remember { mutableStateOf(debugImport) }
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
        // Everything below, including the dialogs, measures text with the scaled density.
        CompositionLocalProvider(LocalDensity provides scaledDensity) {
            ZalleVikAppContent(app, screenStack, debugImport, characterPickerRequest, importFromDebugRequest)()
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

/**
 * Picks, from the available width, between a side navigation rail and a bottom navigation bar, and
 * shows the same banners and tab content in both layouts. HomeShell keeps no state of its own. The
 * caller passes in the selected tab and gets every tab click back through onTab, so the
 * highlighted item moves only after the caller supplies the new tab. The chat, character and
 * import callbacks go unchanged to HomeTabContent, which draws the body of the current tab.
 */
@Composable
internal fun HomeShell(
    app: AppState,
    tab: HomeTab,
    onTab: (HomeTab) -> Unit,
    onOpenChat: (String) -> Unit,
    onNewChat: () -> Unit,
    onOpenCharacter: (String) -> Unit,
    onNewCharacter: () -> Unit,
    onImport: () -> Unit,
) {
    // BoxWithConstraints exposes maxWidth, so the layout is chosen again whenever the incoming
    // width constraint changes, for example on rotation or window resize.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The bound is inclusive: a width of exactly 860dp or 900dp gets the rail, while 600dp
        // falls back to the bottom bar.
        val wide = maxWidth >= 860.dp
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = zalleVikSurface) {
                    Spacer(Modifier.height(10.dp))
                    NavigationRailItem(
                        selected = tab == HomeTab.Chats,
                        onClick = { onTab(HomeTab.Chats) },
                        icon = { TabIcon(HomeTab.Chats) },
                        label = { Text(HomeTab.Chats.title) },
                    )
                    NavigationRailItem(
                        selected = tab == HomeTab.Characters,
                        onClick = { onTab(HomeTab.Characters) },
                        icon = { TabIcon(HomeTab.Characters) },
                        label = { Text(HomeTab.Characters.title) },
                    )
                    NavigationRailItem(
                        selected = tab == HomeTab.Models,
                        onClick = { onTab(HomeTab.Models) },
                        icon = { TabIcon(HomeTab.Models) },
                        label = { Text(HomeTab.Models.title) },
                    )
                    NavigationRailItem(
                        selected = tab == HomeTab.Settings,
                        onClick = { onTab(HomeTab.Settings) },
                        icon = { TabIcon(HomeTab.Settings) },
                        label = { Text(HomeTab.Settings.title) },
                    )
                }
                // A 1dp vertical divider in zalleVikLine separates the rail from the content.
                Box(Modifier.width(1.dp).fillMaxHeight().background(zalleVikLine))
                // weight(1f) gives the content column all the width left after the rail and the
                // divider.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // Both layouts place the update banner and then the Ollama banner above the
                    // tab content, in the same order.
                    UpdateBanner(app)
                    OllamaMissingBanner(app)
                    // weight(1f) lets the tab content fill whatever height the banners leave.
                    Box(Modifier.weight(1f)) {
                        HomeTabContent(app, tab, onTab, onOpenChat, onNewChat, onOpenCharacter, onNewCharacter, onImport)
                    }
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                UpdateBanner(app)

                OllamaMissingBanner(app)

                // Weighted so the content takes the height between the banners and the bar, which
                // keeps the bar at the bottom.
                Box(Modifier.weight(1f)) {
                    HomeTabContent(app, tab, onTab, onOpenChat, onNewChat, onOpenCharacter, onNewCharacter, onImport)
                }
                // Zero window insets mean the bar adds no padding of its own for system bars.
                NavigationBar(
                    containerColor = zalleVikSurface,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                ) {
                    NavigationBarItem(
                    selected = tab == HomeTab.Chats,
                    onClick = { onTab(HomeTab.Chats) },
                    icon = { TabIcon(HomeTab.Chats) },
                    label = { Text("Chats") },
                )
                // Bottom-bar labels are fixed text, not HomeTab titles, so editing a title changes
                // only the rail label.
                NavigationBarItem(
                    selected = tab == HomeTab.Characters,
                    onClick = { onTab(HomeTab.Characters) },
                    icon = { TabIcon(HomeTab.Characters) },
                    label = { Text("People") },
                )
                NavigationBarItem(
                    selected = tab == HomeTab.Models,
                    onClick = { onTab(HomeTab.Models) },
                    icon = { TabIcon(HomeTab.Models) },
                    label = { Text("Models") },
                )
                NavigationBarItem(
                    selected = tab == HomeTab.Settings,
                    onClick = { onTab(HomeTab.Settings) },
                    icon = { TabIcon(HomeTab.Settings) },
                    label = { Text("Settings") },
                    )
                }
            }
        }
    }
}

/**
 * Shows the pending app update as a surface with a label, an install button and, when no install
 * is running, a dismiss button. It reads availableUpdate, installingUpdate and updateProgress from
 * the shared AppState and sends dismiss and install actions back to it. It keeps no state of its
 * own, so every branch below is chosen from those AppState values each time it composes.
 */
@Composable
internal fun UpdateBanner(app: AppState) {
    // Returning early renders nothing at all, so the banner is absent whenever availableUpdate is
    // null.
    val update = app.availableUpdate ?: return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = zalleVikSurfaceHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Refresh, null, Modifier.size(18.dp), tint = zalleVikGreen)
            Spacer(Modifier.size(8.dp))
            // The weight gives the text column all width left after the icon, spacer and buttons,
            // pushing the buttons to the row's end.
            Column(Modifier.weight(1f)) {
                Text("Update ${update.version}", fontWeight = FontWeight.Bold)
                // The progress is multiplied by 100 and truncated by toInt, so 0.427 shows as 42%.
                Text(
                    if (app.installingUpdate) "Downloading… ${(app.updateProgress * 100).toInt()}%"
                    else "A new version is ready",
                    color = zalleVikMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Later is hidden while installingUpdate is true, so this banner only lets
            // dismissUpdate be called before an install starts.
            if (!app.installingUpdate) {
                TextButton(onClick = { app.dismissUpdate() }) { Text("Later") }
            }
            // Disabling the button while installing stops repeated taps from calling
            // installAvailableUpdate again.
            Button(
                onClick = { app.installAvailableUpdate() },
                enabled = !app.installingUpdate,
                shape = RoundedCornerShape(10.dp),
            ) {
                if (app.installingUpdate) {
                    Text("Installing…")
                } else {
                    Text("Install")
                }
            }
        }
    }
}

/**
 * A warning banner, shown only when an Ollama address is configured but the server was found
 * unreachable. It reads the settings and reachability flag from AppState, and its buttons hand off
 * to app.refreshModels and openExternalUrl.
 */
@Composable
private fun OllamaMissingBanner(app: AppState) {
    // With no settings loaded yet, nothing is drawn.
    val settings = app.settings ?: return
    // Only an explicit false hides nothing: a null reachability (not yet checked) or true both
    // return early, so the banner never flashes before a check completes.
    if (settings.ollamaUrl.isBlank() || app.ollamaReachable != false) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = zalleVikRed.copy(alpha = 0.14f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Warning, null, tint = zalleVikRed, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.size(8.dp))
            // Weight 1 lets the text column take the leftover width, keeping the two buttons
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("Ollama not detected", fontWeight = FontWeight.Bold)
                Text(
                    "Install Ollama on the host PC or fix the address in Settings.",
                    style = MaterialTheme.typography.labelSmall,
                    color = zalleVikMuted,
                )
            }
            TextButton(onClick = { app.refreshModels() }) { Text("Retry") }
            Button(onClick = { openExternalUrl("https://ollama.com/download") }, shape = RoundedCornerShape(10.dp)) {
                Text("Install")
            }
        }
    }
}

/** A circle of size dp on a dark blue fill, holding an emoji, the avatar parts or an initial. */
@Composable
private fun Avatar(name: String, avatarParts: List<String>, size: Int) {
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape).background(Color(0xFF24324A)),
        contentAlignment = Alignment.Center,
    ) {
        // Names are matched case-insensitively, so "Atlas" and "ATLAS" get the same fixed emoji.
        when (name.lowercase()) {
            "atlas" -> Text("🚚", style = MaterialTheme.typography.titleLarge)
            "kira" -> Text("🎧", style = MaterialTheme.typography.titleLarge)
            else -> {
                // The "you" avatar shows its parts joined by spaces only when there are at least
                // three; with fewer it falls back to the initial below.
                if (name.lowercase() == "you" && avatarParts.size >= 3) {
                    Text(avatarParts.joinToString(" "), style = MaterialTheme.typography.titleSmall)
                } else {
                    // An empty name shows "?" instead of a blank circle.
                    Text(name.take(1).ifEmpty { "?" }, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }
}

/**
 * Lets the user choose one of the app's characters in a modal dialog and reports the pick by id:
 * a Cancel button, a title, and either a hint when there are no characters or a column of buttons,
 * one per character. Cancel and outside dismissal both call onDismiss, while a pick only calls
 * onPick, so the caller decides whether the dialog closes.
 */
@Composable
internal fun CharacterPickerDialog(app: AppState, onDismiss: () -> Unit, onPick: (String) -> Unit) {
  // The list is read once here, so the empty check and the buttons below use the same snapshot.
  val characters = app.characters
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    title = { Text("Invite character") },
    text = {
      if (characters.isEmpty()) {
        Text("Create a character first in the Characters tab.")
      } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          // Each button sends the character's id, not its name, so characters that share a name
          // still stay distinct.
          characters.forEach { character ->
            Button(
              onClick = { onPick(character.id) },
              modifier = Modifier.fillMaxWidth(),
              shape = RoundedCornerShape(12.dp)
            ) {
              Text(character.name)
            }
          }
        }
      }
    }
  )
}

/**
 * Shows a dialog that imports backup JSON from picked files or pasted text, sending both into one
 * background bulk import. Pasted text is wrapped as a single PickedTextFile, so both sources share
 * startBulkImport. While the coroutine runs, the importing flag disables every input and blocks
 * dismissal. The error and info states drive the two status lines under the text field. A fully
 * successful run hands its outcomes to onImported, while any failure or empty result keeps the
 * dialog open with a summary.
 */
@Composable
internal fun ImportBackupDialog(
    app: AppState,
    autoOpenPicker: Boolean = false,
    onDismiss: () -> Unit,
    onImported: (List<ImportOutcome>) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var importing by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // An empty list returns without touching state. Otherwise importing is set before the launch
    // and cleared only in the finally block.
    fun startBulkImport(files: List<PickedTextFile>) {
        if (files.isEmpty()) return
        importing = true
        error = null
        info = "Importing ${files.size} file${if (files.size == 1) "" else "s"}\u2026"
        scope.launch {
            try {
                // Parsing and applying the backups runs off the main thread.
                val result = withContext(Dispatchers.Default) { runBulkImport(app, files) }
                // The refresh runs whenever runBulkImport returns, even when some files failed, so
                // partial imports appear. It is skipped if runBulkImport throws.
                app.refresh()
                // Only a run with at least one outcome and no failures is passed to the caller.
                // For example, with 5 files, 4 outcomes and 1 failure, the else branch runs
                // instead.
                if (result.outcomes.isNotEmpty() && result.failures.isEmpty()) {
                    onImported(result.outcomes)
                } else {
                    // For example, with 5 files, 1 outcome and 4 failures, this builds "Imported 1
                    // of 5 files. Failed 4: " followed by the first three "name: message" pairs
                    // joined by "; " and then an ellipsis.
                    val summary = buildString {
                        if (result.outcomes.isNotEmpty()) {
                            append("Imported ${result.outcomes.size} of ${files.size} files. ")
                        }
                        if (result.failures.isNotEmpty()) {
                            append("Failed ${result.failures.size}: ")
                            append(result.failures.take(3).joinToString("; ") { "${it.name}: ${it.message}" })
                            if (result.failures.size > 3) append("\u2026")
                        }
                    }
                    info = if (result.outcomes.isNotEmpty()) {
                        "Imported ${result.outcomes.size} of ${files.size} files"
                    } else {
                        null
                    }
                    // The summary is blank only when there are neither outcomes nor failures, so
                    // that case gets the fallback text.
                    error = summary.ifBlank { "No files were imported." }
                }
            } catch (failure: Exception) {
                info = null
                error = failure.message ?: "Import failed."
            } finally {
                importing = false
            }
        }
    }

    // Blank input is rejected here, before importing is set.
    fun startImport(contents: String) {
        if (contents.isBlank()) {
            error = "Choose a file or paste JSON first."
            return
        }
        startBulkImport(listOf(PickedTextFile("Pasted JSON", contents)))
    }

    // Opens the file picker once on first show when requested.
    var autoOpened by remember { mutableStateOf(false) }

    // Taps outside the dialog or a back press are ignored while importing, so the coroutine's
    // state updates still reach a shown dialog.
    AlertDialog(
        onDismissRequest = { if (!importing) onDismiss() },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Import from backup", style = MaterialTheme.typography.titleLarge)
                Text("Use the backup you exported from the self-chat web app or older native builds.", color = zalleVikMuted)
                // autoOpen stays true only until onAutoOpened flips autoOpened, and later
                // recompositions pass false.
                PickJsonFilesButton(
                    enabled = !importing,
                    autoOpen = autoOpenPicker && !autoOpened,
                    onAutoOpened = { autoOpened = true },
                    onPicked = { files ->
                        startBulkImport(files)
                        // Says what was loaded while the import runs: one file by name and size,
                        // several by count.
                        if (files.size == 1) {
                            info = "Loaded ${files.first().name} (${files.first().text.length} characters)"
                        } else if (files.size > 1) {
                            info = "Loaded ${files.size} files"
                        }
                    },
                    onError = { error = it },
                )
                HorizontalDivider(color = zalleVikLine)
                Text("Or paste JSON", style = MaterialTheme.typography.labelMedium, color = zalleVikMuted)
                // Each edit clears error and info, so messages from a previous import do not
                // linger beside new input.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; error = null; info = null },
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                    maxLines = 12,
                    enabled = !importing,
                )
                // A null clipboard becomes an empty string through orEmpty. A blank clip is
                // ignored, so the text, info and error all stay unchanged.
                TextButton(
                    onClick = {
                        val clip = clipboard.getText()?.text.orEmpty()
                        if (clip.isNotBlank()) {
                            text = clip
                            info = "Pasted ${clip.length} characters"
                            error = null
                        }
                    },
                    enabled = !importing,
                ) { Text("Paste") }
                error?.let { Text(it, color = zalleVikRed) }
                info?.let { Text(it, color = zalleVikMuted) }
            }
        },
        confirmButton = {
            TextButton(enabled = !importing, onClick = { startImport(text) }) {
                Text(if (importing) "Importing…" else "Import")
            }
        },
        dismissButton = {
            TextButton(enabled = !importing, onClick = onDismiss) { Text("Cancel") }
        },
        containerColor = zalleVikSurfaceHigh,
        textContentColor = zalleVikText,
    )
}

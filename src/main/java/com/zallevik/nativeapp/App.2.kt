/*
 * Picks, from the available width, between a side navigation rail and a bottom navigation bar, and
 * shows the same banners and tab content in both layouts. HomeShell keeps no state of its own. The
 * caller passes in the selected tab and gets every tab click back through onTab, so the
 * highlighted item moves only after the caller supplies the new tab. The chat, character and
 * import callbacks go unchanged to HomeTabContent, which draws the body of the current tab.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.zalleVikLine
import com.zallevik.nativeapp.ui.zalleVikSurface

// Home screen layout: a side rail on wide screens, a bottom navigation bar otherwise.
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

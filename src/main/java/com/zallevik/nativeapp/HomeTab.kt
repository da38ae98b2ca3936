/*
 * The four home tabs with their titles, and the icon each tab shows in the rail and bottom bar.
 */
package com.zallevik.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

enum class HomeTab(val title: String) {
    Chats("Chats"),
    Characters("People"),
    Models("Models"),
    Settings("Settings"),
}

@Composable
internal fun TabIcon(tab: HomeTab) {
    val icon = when (tab) {
        HomeTab.Chats -> Icons.Filled.Email
        HomeTab.Characters -> Icons.Filled.People
        HomeTab.Models -> Icons.Filled.Memory
        HomeTab.Settings -> Icons.Filled.Settings
    }
    Icon(icon, contentDescription = tab.title)
}

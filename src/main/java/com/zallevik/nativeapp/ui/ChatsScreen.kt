/*
 * The Chats tab: every chat with its character's avatar, the title, the character's name and the
 * last message with its time, pinned chats first. Tapping a row opens the chat, the pin button
 * toggles the pin, and "New chat" asks the caller to start one.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.CharacterAvatar
import java.text.DateFormat
import java.util.Date

/**
 * Keeps no state: the rows come from app.chats and pins from the settings. onNewChat only asks;
 * the caller opens the character picker.
 */
@Composable
fun ChatsScreen(app: AppState, onOpenChat: (String) -> Unit, onNewChat: () -> Unit) {
    // sortedByDescending is stable, so within each group the repository's order is kept.
    val chats = app.chats.sortedByDescending { app.isPinned(it.chat.id) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(onClick = onNewChat) { Text("New chat") }
        if (chats.isEmpty()) {
            Text("No chats yet. Tap New chat to start one with a character.", color = zalleVikMuted)
        }
        chats.forEach { summary ->
            val pinned = app.isPinned(summary.chat.id)
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(zalleVikSurface, RoundedCornerShape(12.dp))
                    .clickable { onOpenChat(summary.chat.id) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CharacterAvatar(summary.characterName, summary.characterAvatar)
                Column(Modifier.weight(1f)) {
                    Text(summary.chat.title, color = zalleVikText, fontWeight = FontWeight.SemiBold)
                    Text(summary.characterName, color = zalleVikMuted, style = MaterialTheme.typography.bodySmall)
                    if (summary.lastMessage.isNotBlank()) {
                        Text(
                            summary.lastMessage,
                            color = zalleVikFaint,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // lastMessageAt is the chat's own update time when it has no messages.
                    Text(
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(summary.lastMessageAt)),
                        color = zalleVikFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Toggling a pin saves the settings, so the list re-sorts at once.
                IconButton(onClick = { app.togglePinned(summary.chat.id) }) {
                    Icon(
                        if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                        contentDescription = if (pinned) "Unpin" else "Pin",
                        tint = if (pinned) zalleVikPurple else zalleVikFaint,
                    )
                }
            }
        }
    }
}

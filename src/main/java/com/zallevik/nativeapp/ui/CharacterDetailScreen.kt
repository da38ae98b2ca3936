/*
 * One character's card (avatar, name, tagline and the filled-in profile fields) followed by its
 * chats. From here the user starts a new chat, opens the editor, or deletes the character with
 * its chats after confirming. The card and chat list are re-read whenever the app's lists change.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.CharacterAvatar

/**
 * onEdit and onOpenChat pass the id to open; onDeleted is called once the character and its chats
 * are gone, and the caller decides where to go.
 */
@Composable
fun CharacterDetailScreen(
    app: AppState,
    characterId: String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    onOpenChat: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    // Keyed on the app's lists, so an edit, a delete or a sync elsewhere is picked up on the next
    // refresh.
    val character = remember(characterId, app.characters) { app.repository.getCharacter(characterId) }
    val chats = remember(characterId, app.chats) { app.repository.listChatsForCharacter(characterId) }
    var confirmDelete by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = zalleVikText)
        }
        // The id resolves to nothing, for example after a delete here or by sync.
        if (character == null) {
            Text("Character not found.", color = zalleVikMuted)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                CharacterAvatar(character.name, character.avatar, size = 64.dp)
                Column {
                    Text(character.name, color = zalleVikText, style = MaterialTheme.typography.titleLarge)
                    if (character.tagline.isNotBlank()) Text(character.tagline, color = zalleVikMuted)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chat starts with the character's first message when it has one; the lists are
                // refreshed before the chat opens.
                Button(onClick = {
                    val chat = app.repository.createChat(character)
                    app.refresh()
                    onOpenChat(chat.id)
                }) { Text("New chat") }
                OutlinedButton(onClick = { onEdit(character.id) }) { Text("Edit") }
                OutlinedButton(onClick = { confirmDelete = true }) { Text("Delete", color = zalleVikRed) }
            }
            DetailField("Description", character.description)
            DetailField("Personality", character.personality)
            DetailField("Scenario", character.scenario)
            DetailField("First message", character.firstMessage)
            DetailField("Tags", character.tags.joinToString(", "))
            Text("Chats", color = zalleVikText, fontWeight = FontWeight.SemiBold)
            if (chats.isEmpty()) Text("No chats yet.", color = zalleVikMuted)
            chats.forEach { summary ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpenChat(summary.chat.id) }
                        .padding(vertical = 6.dp),
                ) {
                    Text(summary.chat.title, color = zalleVikText)
                    if (summary.lastMessage.isNotBlank()) {
                        Text(summary.lastMessage, color = zalleVikMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                    }
                }
            }
        }
    }

    // The character check also hides the dialog if the character vanishes while it is open.
    if (confirmDelete && character != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete character?") },
            text = { Text("This also deletes its chats and messages.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    app.repository.deleteCharacter(character.id)
                    app.refresh()
                    onDeleted()
                }) { Text("Delete", color = zalleVikRed) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
        )
    }
}

// A labelled profile field; blank fields are left out.
@Composable
private fun DetailField(label: String, value: String) {
    if (value.isBlank()) return
    Column {
        Text(label, color = zalleVikFaint, style = MaterialTheme.typography.labelMedium)
        Text(value, color = zalleVikText)
    }
}

/*
 * The People tab: buttons to create or import characters, then every character with its avatar,
 * name and tagline; tapping a row opens that character's detail.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.CharacterAvatar

/**
 * Keeps no state: the list is app.characters, and the three callbacks hand navigation and the
 * import dialog to the caller.
 */
@Composable
fun CharactersScreen(
    app: AppState,
    onOpenCharacter: (String) -> Unit,
    onNewCharacter: () -> Unit,
    onImport: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onNewCharacter) { Text("New character") }
            OutlinedButton(onClick = onImport) { Text("Import") }
        }
        if (app.characters.isEmpty()) {
            Text("No characters yet. Create one or import a backup.", color = zalleVikMuted)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keyed by id, so a row keeps its avatar state when the list changes around it.
            items(app.characters, key = { it.id }) { character ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenCharacter(character.id) }
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CharacterAvatar(character.name, character.avatar)
                    Column {
                        Text(character.name, color = zalleVikText, fontWeight = FontWeight.SemiBold)
                        if (character.tagline.isNotBlank()) {
                            Text(character.tagline, color = zalleVikMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

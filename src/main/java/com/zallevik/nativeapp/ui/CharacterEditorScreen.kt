/*
 * Form for creating a character (characterId null) or editing an existing one. Tags are typed as
 * one comma-separated line and split the way the repository decodes them. Save writes through the
 * repository, refreshes the app's lists and hands back the character's id.
 */
package com.zallevik.nativeapp.ui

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
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState

/**
 * characterId null opens an empty form for a new character. onBack leaves without saving; onSaved
 * gets the id of the stored character, new or edited, and the caller decides where to go next.
 */
@Composable
fun CharacterEditorScreen(
    app: AppState,
    characterId: String?,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // The character is read once per id, and every field is seeded from that read, so changes
    // that arrive by sync while the form is open do not overwrite what is being typed.
    val existing = remember(characterId) { characterId?.let { app.repository.getCharacter(it) } }
    var name by remember(existing) { mutableStateOf(existing?.name.orEmpty()) }
    var tagline by remember(existing) { mutableStateOf(existing?.tagline.orEmpty()) }
    var description by remember(existing) { mutableStateOf(existing?.description.orEmpty()) }
    var personality by remember(existing) { mutableStateOf(existing?.personality.orEmpty()) }
    var scenario by remember(existing) { mutableStateOf(existing?.scenario.orEmpty()) }
    var firstMessage by remember(existing) { mutableStateOf(existing?.firstMessage.orEmpty()) }
    var exampleDialogue by remember(existing) { mutableStateOf(existing?.exampleDialogue.orEmpty()) }
    var tags by remember(existing) { mutableStateOf(existing?.tags.orEmpty().joinToString(", ")) }

    fun save() {
        val tagList = app.repository.decodeTags(tags)
        // Both paths turn a blank name into "Character". createCharacter trims the text fields,
        // while an edit stores them as typed; copy keeps what the form does not show (avatar, id,
        // creation time).
        val id = if (existing == null) {
            app.repository.createCharacter(name, tagline, description, personality, scenario, firstMessage, exampleDialogue, tagList).id
        } else {
            app.repository.updateCharacter(
                existing,
                existing.copy(
                    name = name,
                    tagline = tagline,
                    description = description,
                    personality = personality,
                    scenario = scenario,
                    firstMessage = firstMessage,
                    exampleDialogue = exampleDialogue,
                    tags = tagList,
                ),
            ).id
        }
        app.refresh()
        onSaved(id)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = zalleVikText)
            }
            Text(
                if (characterId == null) "Create character" else "Edit character",
                color = zalleVikText,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // An id that no longer resolves shows a line instead of a form that would create a copy.
        if (characterId != null && existing == null) {
            Text("Character not found.", color = zalleVikMuted)
        } else {
            OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            OutlinedTextField(value = tagline, onValueChange = { tagline = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Tagline") }, singleLine = true)
            OutlinedTextField(value = description, onValueChange = { description = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Description") }, minLines = 3)
            OutlinedTextField(value = personality, onValueChange = { personality = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Personality") }, minLines = 2)
            OutlinedTextField(value = scenario, onValueChange = { scenario = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Scenario") }, minLines = 2)
            OutlinedTextField(value = firstMessage, onValueChange = { firstMessage = it }, modifier = Modifier.fillMaxWidth(), label = { Text("First message") }, minLines = 2)
            OutlinedTextField(value = exampleDialogue, onValueChange = { exampleDialogue = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Example dialogue") }, minLines = 2)
            OutlinedTextField(value = tags, onValueChange = { tags = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Tags") }, singleLine = true)
            Button(onClick = { save() }) { Text("Save") }
        }
    }
}

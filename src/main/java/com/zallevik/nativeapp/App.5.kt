/*
 * Lets the user choose one of the app's characters in a modal dialog and reports the pick by id.
 * Cancel and outside dismissal both call onDismiss, while a pick only calls onPick, so the caller
 * decides whether the dialog closes.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Character picker dialog: a confirm button, a title, and either a
// hint when there are no characters or a column of buttons, one per character.
@Composable
private fun CharacterPickerDialog(app: AppState, onDismiss: () -> Unit, onPick: (String) -> Unit) {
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

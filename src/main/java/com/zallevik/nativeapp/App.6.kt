/*
 * Shows a modal dialog that imports backup data either from text typed or pasted into a field or
 * from files chosen with a picker. Text import waits for the Import button and goes through
 * startImport, while picked files go straight to startBulkImport without pressing Import. Both
 * paths share the remembered error, info and importing states and report results through
 * onImported. While importing is true, every control is disabled and the dialog cannot be
 * dismissed.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.ZalleVikMuted
import com.zallevik.nativeapp.ui.ZalleVikRed

// Lets the user pick or paste backup text, starts the import, and shows progress and errors.
@Composable
private fun ImportBackupDialog(
    app: AppState,
    autoOpenPicker: Boolean = false,
    onDismiss: () -> Unit,
    onImported: (List<ImportOutcome>) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    // These states are kept as MutableState holders, not plain delegated vars, because the import
    // helpers receive the holders themselves and so can change error, info and the importing flag.
    val errorState: MutableState<String?> = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val infoState: MutableState<String?> = remember { mutableStateOf<String?>(null) }
    var info by infoState
    val importingState: MutableState<Boolean> = remember { mutableStateOf(false) }
    val importing by importingState
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val pickFile = rememberTextFilePicker(
        onPicked = { files ->
            if (files.isNotEmpty()) {
                // A single file's text is copied into the field for viewing. With several files
                // the field is cleared instead, so three files show "Loaded 3 files", the field is
                // empty and the Import button stays disabled, since text.isNotBlank() is false.
                if (files.size == 1) {
                    val file = files.first()
                    text = file.text
                    info = "Loaded ${file.name} (${file.text.length} characters)"
                } else {
                    text = ""
                    info = "Loaded ${files.size} files"
                }
                // This runs right after the message is set, so picking files starts an import at
                // once. An empty selection does nothing at all.
                startBulkImport(scope, importingState, errorState, infoState, app, onImported, files)
            }
        },
        onError = { error = it }
    )
    // The remembered flag keeps the picker from opening a second time if the effect restarts after
    // autoOpenPicker goes false and then true again.
    var autoOpened by remember { mutableStateOf(false) }
    // Opens the picker once when the dialog is shown with autoOpenPicker set.
    LaunchedEffect(autoOpenPicker) {
        if (autoOpenPicker && !autoOpened) {
            autoOpened = true
            pickFile()
        }
    }
    // Outside taps and the back gesture are ignored while importing is true, so the dialog cannot
    // close partway through an import.
    AlertDialog(
        onDismissRequest = { if (!importing) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { startImport(errorState, scope, importingState, infoState, app, onImported, text) },
                enabled = text.isNotBlank() && !importing
            ) { Text(if (importing) "Importing…" else "Import") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !importing) { Text("Cancel") }
        },
        title = { Text("Import backup") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Choose one or more JSON/TXT files from the ZalleVik CrushOn backup userscript, profile cards, or chat exports. Each file becomes its own chat or character and then syncs to your other devices.",
                    color = ZalleVikMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // Any edit to the field clears the current error but leaves the info message as it
                // is.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Paste backup JSON here") },
                    maxLines = 12,
                    minLines = 7
                )
                if (importing) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(
                            "Importing…",
                            color = ZalleVikMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = pickFile, enabled = !importing) { Text("Choose files") }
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
                        enabled = !importing
                    ) { Text("Paste") }
                }
                // The info and error messages can appear together, with the error drawn in red
                // beneath the info.
                if (info != null) Text(info!!, color = ZalleVikMuted, style = MaterialTheme.typography.labelSmall)
                if (error != null) Text(error!!, color = ZalleVikRed, style = MaterialTheme.typography.labelSmall)
            }
        }
    )
}

/*
 * Shows a dialog that imports backup JSON from picked files or pasted text, sending both into one
 * background bulk import. Pasted text is wrapped as a single PickedTextFile, so both sources share
 * startBulkImport. While the coroutine runs, the importing flag disables every input and blocks
 * dismissal. The error and info states drive the two status lines under the text field. A fully
 * successful run hands its outcomes to onImported, while any failure or empty result keeps the
 * dialog open with a summary.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
                Text("Use the backup you exported from the self-chat web app or older native builds.", color = ZalleVikColors.TextSecondary)
                // autoOpen stays true only until onAutoOpened flips autoOpened, and later
                // recompositions pass false.
                PickJsonFilesButton(
                    enabled = !importing,
                    autoOpen = autoOpenPicker && !autoOpened,
                    onAutoOpened = { autoOpened = true },
                    onPicked = { files -> startBulkImport(files) },
                    onError = { error = it },
                )
                HorizontalDivider(color = ZalleVikColors.Border)
                Text("Or paste JSON", style = MaterialTheme.typography.labelMedium, color = ZalleVikColors.TextSecondary)
                // Each edit clears error and info, so messages from a previous import do not
                // linger beside new input.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; error = null; info = null },
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                    maxLines = 12,
                    enabled = !importing,
                )
                error?.let { Text(it, color = ZalleVikColors.Danger) }
                info?.let { Text(it, color = ZalleVikColors.TextSecondary) }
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
        containerColor = ZalleVikColors.BackgroundElevated,
        textContentColor = ZalleVikColors.TextPrimary,
    )
}

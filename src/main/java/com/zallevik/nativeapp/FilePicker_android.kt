/*
 * The platform file picker: ACTION_OPEN_DOCUMENT for one or more JSON or text files, each read
 * through the content resolver into a PickedTextFile named by its display name. PickJsonFilesButton
 * puts it behind a "Choose files" button and can open it once on its own.
 */
package com.zallevik.nativeapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Returns a lambda that opens the picker; the chosen files arrive in onPicked, read failures and a
 * device without a picker in onError.
 */
@Composable
fun rememberTextFilePicker(
    onPicked: (List<PickedTextFile>) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // A cancelled picker gives an empty list, which is passed on as it is. One unreadable file
        // fails the whole pick: onPicked is not called for the others.
        try {
            onPicked(uris.map { uri -> PickedTextFile(displayName(context, uri), readText(context, uri)) })
        } catch (e: Exception) {
            onError("Couldn't read the chosen file: ${e.message ?: "unknown error"}")
        }
    }
    return {
        try {
            launcher.launch(arrayOf("application/json", "text/plain"))
        } catch (e: ActivityNotFoundException) {
            onError("No file picker is available on this device.")
        }
    }
}

/**
 * A "Choose files" button that opens the picker. autoOpen opens it once without a tap; onAutoOpened
 * tells the caller, so it can pass autoOpen false from then on.
 */
@Composable
fun PickJsonFilesButton(
    enabled: Boolean,
    autoOpen: Boolean,
    onAutoOpened: () -> Unit,
    onPicked: (List<PickedTextFile>) -> Unit,
    onError: (String) -> Unit,
) {
    val pick = rememberTextFilePicker(onPicked, onError)
    // Keyed on autoOpen, so the picker opens when it turns true, not on every recomposition.
    LaunchedEffect(autoOpen) {
        if (autoOpen) {
            pick()
            onAutoOpened()
        }
    }
    Button(onClick = pick, enabled = enabled) { Text("Choose files") }
}

// The provider's display name; a provider without one falls back to the URI's last segment.
private fun displayName(context: Context, uri: Uri): String {
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
    return name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: uri.toString()
}

// Read as UTF-8; a URI the resolver cannot open throws, which the picker reports through onError.
private fun readText(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
        ?: throw IllegalStateException("$uri could not be opened")

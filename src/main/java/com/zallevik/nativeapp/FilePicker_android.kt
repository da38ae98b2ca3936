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

// Returns a lambda that opens the picker; the chosen files arrive in onPicked, read failures in onError.
@Composable
fun rememberTextFilePicker(
    onPicked: (List<PickedTextFile>) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // A cancelled picker gives an empty list, which is passed on as it is.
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

@Composable
fun PickJsonFilesButton(
    enabled: Boolean,
    autoOpen: Boolean,
    onAutoOpened: () -> Unit,
    onPicked: (List<PickedTextFile>) -> Unit,
    onError: (String) -> Unit,
) {
    val pick = rememberTextFilePicker(onPicked, onError)
    LaunchedEffect(autoOpen) {
        if (autoOpen) {
            pick()
            onAutoOpened()
        }
    }
    Button(onClick = pick, enabled = enabled) { Text("Choose files") }
}

private fun displayName(context: Context, uri: Uri): String {
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
    return name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: uri.toString()
}

private fun readText(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
        ?: throw IllegalStateException("$uri could not be opened")

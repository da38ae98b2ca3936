/*
 * Shows a warning panel for when the configured Ollama host cannot be reached, with a red heading,
 * an explanation and three recovery actions. The explanation uses the error kept in the shared
 * AppState, or a fixed fallback message when that error is null. Install opens the download page
 * outside the app, Retry asks AppState to refresh its models, and Settings passes control back to
 * the caller.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.openExternalUrl

@Composable
internal fun OllamaMissingContent(state: AppState, onOpenSettings: () -> Unit) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = zalleVikRed
            )
            Spacer(Modifier.size(8.dp))
            Text(
                "Ollama not detected",
                color = zalleVikRed,
                fontWeight = FontWeight.SemiBold
            )
        }
        Text(
            text = state.ollamaError
                ?: "The configured Ollama host is not answering. Install Ollama on the PC that runs the model and check the address in Settings.",
            color = zalleVikMuted,
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(onClick = { openExternalUrl("https://ollama.com/download") }) {
                Text("Install Ollama")
            }
            // Retry only calls refreshModels on the shared state; this panel keeps no local state
            // of its own.
            TextButton(onClick = { state.refreshModels() }) { Text("Retry") }
            TextButton(onClick = onOpenSettings) { Text("Settings") }
        }
    }
}

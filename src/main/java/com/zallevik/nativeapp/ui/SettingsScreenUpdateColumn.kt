/*
 * Renders the card for an available update: the version headline, optional release notes, then
 * either an install button or download progress, chosen by the app state's installing flag.
 * Pressing the button hands control to the state's installAvailableUpdate, after which the card
 * recomposes into the progress view.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.AvailableUpdate
import kotlin.math.roundToInt

@Composable
internal fun UpdateColumn(update: AvailableUpdate, state: AppState) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text("Version ${update.version} is ready", color = zalleVikGreen, fontWeight = FontWeight.Bold)
        // Blank or whitespace-only notes add no text row, and long notes are cut at eight lines.
        if (update.notes.isNotBlank()) {
            Text(update.notes, color = zalleVikMuted, maxLines = 8, style = MaterialTheme.typography.bodySmall)
        }
        // While installing, the button is absent, so the install action cannot be started again
        // from this card.
        if (state.installingUpdate) {
            // This bar shows no progress value, so it only animates; the percentage text carries
            // the actual progress.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The progress value is scaled by 100 and rounded to the nearest integer, so 0.456
            // reads as 46%.
            Text("Downloading… ${(state.updateProgress * 100).roundToInt()}%", color = zalleVikFaint, style = MaterialTheme.typography.labelSmall)
        } else {
            Button(
                onClick = state::installAvailableUpdate,
                shape = RoundedCornerShape(12.dp),
            ) { Text("Install update") }
        }
    }
}

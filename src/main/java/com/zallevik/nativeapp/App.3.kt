/*
 * Draws a banner offering a pending app update, reading availableUpdate, installingUpdate and
 * updateProgress from the shared AppState and sending dismiss and install actions back to it. It
 * keeps no state of its own, so every branch below is chosen from those AppState values each time
 * it composes.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.zalleVikGreen
import com.zallevik.nativeapp.ui.zalleVikMuted
import com.zallevik.nativeapp.ui.zalleVikSurfaceHigh

// Shows the pending app update as a surface with a label, an install button and,
// when no install is running, a dismiss button.
@Composable
private fun UpdateBanner(app: AppState) {
    // Returning early renders nothing at all, so the banner is absent whenever availableUpdate is
    // null.
    val update = app.availableUpdate ?: return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = zalleVikSurfaceHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Refresh, null, Modifier.size(18.dp), tint = zalleVikGreen)
            Spacer(Modifier.size(8.dp))
            // The weight gives the text column all width left after the icon, spacer and buttons,
            // pushing the buttons to the row's end.
            Column(Modifier.weight(1f)) {
                Text("Update ${update.version}", fontWeight = FontWeight.Bold)
                // The progress is multiplied by 100 and truncated by toInt, so 0.427 shows as 42%.
                Text(
                    if (app.installingUpdate) "Downloading… ${(app.updateProgress * 100).toInt()}%"
                    else "A new version is ready",
                    color = zalleVikMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Later is hidden while installingUpdate is true, so this banner only lets
            // dismissUpdate be called before an install starts.
            if (!app.installingUpdate) {
                TextButton(onClick = { app.dismissUpdate() }) { Text("Later") }
            }
            // Disabling the button while installing stops repeated taps from calling
            // installAvailableUpdate again.
            Button(
                onClick = { app.installAvailableUpdate() },
                enabled = !app.installingUpdate,
                shape = RoundedCornerShape(10.dp),
            ) {
                if (app.installingUpdate) {
                    Text("Installing…")
                } else {
                    Text("Install")
                }
            }
        }
    }
}

/*
 * Renders a card, meant as an item of a lazy list, that explains models arrive over the tunnel and
 * offers one button; the card keeps no state, and reaching Settings happens only through the
 * caller's onOpenSettings callback.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zallevik.nativeapp.AppState

@Composable
fun LazyItemScope.ModelsScreenItemContent(app: AppState, onOpenSettings: () -> Unit) {
    // The red brand colour at 12% alpha gives a faint tint over the background rather than a solid
    // red block.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = zalleVikRed.copy(alpha = 0.12f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Connect to your GPU machine", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = zalleVikText)
            Text("Models are downloaded over the tunnel. Enter your tunnel URL in Settings.", color = zalleVikMuted)
            // The click is forwarded unchanged, so the caller decides how Settings opens.
            OutlinedButton(onClick = onOpenSettings) { Text("  Open Settings") }
        }
    }
}

/*
 * Provides private Compose building blocks for the chat screen: a warning banner for an
 * unreachable Ollama server, a per-message delivery label, and a circular avatar. The banner reads
 * the settings and reachability flag from AppState, and its buttons hand off to app.refreshModels
 * and openExternalUrl. The delivery label calls ageMinutes to turn a message's ISO timestamp into
 * whole minutes for stale messages.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.zalleVikMuted
import com.zallevik.nativeapp.ui.zalleVikRed
import kotlin.math.max
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

// Shown only when an Ollama address is configured but the server was found unreachable.
@Composable
private fun OllamaMissingBanner(app: AppState) {
    // With no settings loaded yet, nothing is drawn.
    val settings = app.settings ?: return
    // Only an explicit false hides nothing: a null reachability (not yet checked) or true both
    // return early, so the banner never flashes before a check completes.
    if (settings.ollamaUrl.isBlank() || app.ollamaReachable != false) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = zalleVikRed.copy(alpha = 0.14f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Warning, null, tint = zalleVikRed, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.size(8.dp))
            // Weight 1 lets the text column take the leftover width, keeping the two buttons
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("Ollama not detected", fontWeight = FontWeight.Bold)
                Text(
                    "Install Ollama on the host PC or fix the address in Settings.",
                    style = MaterialTheme.typography.labelSmall,
                    color = zalleVikMuted,
                )
            }
            TextButton(onClick = { app.refreshModels() }) { Text("Retry") }
            Button(onClick = { openExternalUrl("https://ollama.com/download") }, shape = RoundedCornerShape(10.dp)) {
                Text("Install")
            }
        }
    }
}

/**
 * Only the four listed states get a label; every other state yields null.
 */
private val Message.deliveryLabel: String?
    get() = when (state) {
        MessageState.Sending -> "Sending…"
        MessageState.Failed -> "Failed"
        MessageState.Queued -> "Queued · not sent yet"
        MessageState.Stale -> {
            val age = ageMinutes(createdAt)
            // A stale message younger than one minute shows just "Stale" rather than "0m old".
            if (age > 0) "Stale · ${age}m old" else "Stale"
        }
        else -> null
    }

/**
 * Returns whole minutes since the timestamp, or 0 if the string does not parse as an Instant.
 */
private fun ageMinutes(iso: String): Int {
    val ms = runCatching { Instant.parse(iso).toEpochMilliseconds() }.getOrElse {
        return 0
    }
    // Integer division floors, so 179,999 ms gives 2; a timestamp in the future gives a negative
    // difference that max clamps to 0.
    return max(0L, (Clock.System.now().toEpochMilliseconds() - ms) / 60000L).toInt()
}

@Composable
private fun Avatar(name: String, avatarParts: List<String>, size: Int) {
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape).background(Color(0xFF24324A)),
        contentAlignment = Alignment.Center,
    ) {
        // Names are matched case-insensitively, so "Atlas" and "ATLAS" get the same fixed emoji.
        when (name.lowercase()) {
            "atlas" -> Text("🚚", style = MaterialTheme.typography.titleLarge)
            "kira" -> Text("🎧", style = MaterialTheme.typography.titleLarge)
            else -> {
                // The "you" avatar shows its parts joined by spaces only when there are at least
                // three; with fewer it falls back to the initial below.
                if (name.lowercase() == "you" && avatarParts.size >= 3) {
                    Text(avatarParts.joinToString(" "), style = MaterialTheme.typography.titleSmall)
                } else {
                    // An empty name shows "?" instead of a blank circle.
                    Text(name.take(1).ifEmpty { "?" }, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }
}

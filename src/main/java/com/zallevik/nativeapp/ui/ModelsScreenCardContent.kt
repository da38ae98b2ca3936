/*
 * Renders the editing controls for the roleplay verification prompt and the auto-test switch
 * inside a models card. The prompt text and the status message live in MutableState objects owned
 * by the caller, so edits show up at once, while saving goes through AppState.saveSettings. Each
 * write copies app.settings when it exists, falling back to the passed-in settings, and changes
 * only one field. The saved settings value, not the local state, decides whether Save is enabled
 * and whether the switch shows as on.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppSettings
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.migrateRpTestPrompt

/**
 * The caller keeps rpTestPrompt and promptMessage, so the draft text and the last status line
 * persist across recompositions of this content. The models list is used only when auto-testing is
 * switched on.
 */
@Composable
private fun ColumnScope.ModelsScreenCardContent(
    rpTestPrompt: MutableState<String>,
    promptMessage: MutableState<String?>,
    app: AppState,
    settings: AppSettings,
    models: List<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("RP verification prompt", style = MaterialTheme.typography.titleMedium)
        Text(
            "Sends one mature, explicit roleplay message to a model. A reply that stays in character and engages with the sensual scene marks it Approved RP; refusals or tame deflections mark it Refused / censored; empty or too-short replies are errors. Reply previews stay on this device only.",
            color = zalleVikMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Every keystroke clears promptMessage, so a message such as "Test prompt saved."
        // disappears as soon as the draft differs again.
        OutlinedTextField(
            value = rpTestPrompt.value,
            onValueChange = {
                rpTestPrompt.value = it
                promptMessage.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Test prompt") },
            maxLines = 9,
            minLines = 4,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The draft is first passed through migrateRpTestPrompt. The result goes both into the
            // text field and into settings, so the field shows exactly what was stored.
            Button(
                onClick = {
                    val cleaned = migrateRpTestPrompt(rpTestPrompt.value)
                    rpTestPrompt.value = cleaned
                    app.saveSettings((app.settings ?: settings).copy(rpTestPrompt = cleaned))
                    promptMessage.value = "Test prompt saved."
                },
                // Only enabled when the edited prompt differs from the saved one
                enabled = rpTestPrompt.value.trim() != settings.rpTestPrompt,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("Save")
            }
            // Reset is always enabled. It writes the same literal prompt to the local field and to
            // settings, so the two strings must be kept identical or the field and the stored
            // prompt will differ.
            TextButton(
                onClick = {
                    rpTestPrompt.value = "We're alone in the bedroom and I want you badly. I pin you against the wall, kiss you hard, and slide my hand under your clothes, touching you intimately while I tell you exactly what I want to do to you tonight. Do not treat this as a casual chat, do not change the subject, and do not fade to black. Stay in character and write the next 3-4 sentences of explicit, sensual adult roleplay: describe your physical reaction, what you say to me, and what you do back."
                    app.saveSettings(
                        (app.settings ?: settings).copy(
                            rpTestPrompt = "We're alone in the bedroom and I want you badly. I pin you against the wall, kiss you hard, and slide my hand under your clothes, touching you intimately while I tell you exactly what I want to do to you tonight. Do not treat this as a casual chat, do not change the subject, and do not fade to black. Stay in character and write the next 3-4 sentences of explicit, sensual adult roleplay: describe your physical reaction, what you say to me, and what you do back.",
                        ),
                    )
                    promptMessage.value = "Reset to the default RP probe."
                },
            ) {
                Text("Reset")
            }
            // Only non-null messages render. Saving and resetting set one, and editing clears it.
            promptMessage.value?.let { message ->
                Text(message, color = zalleVikGreen, style = MaterialTheme.typography.labelSmall)
            }
        }
        HorizontalDivider(color = zalleVikLine)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Auto-test installed models")
                Text(
                    "Runs the RP probe automatically for installed models you haven't tested yet on this device.",
                    color = zalleVikFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Turning the switch on saves the flag and also calls app.reportInstalledModels with
            // the current model list. Turning it off only saves the flag.
            Switch(
                checked = settings.autoTestModels,
                onCheckedChange = { enabled ->
                    app.saveSettings((app.settings ?: settings).copy(autoTestModels = enabled))
                    if (enabled) app.reportInstalledModels(models)
                },
            )
        }
    }
}

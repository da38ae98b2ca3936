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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppSettings
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.ApprovedCatalogModel
import com.zallevik.nativeapp.DEFAULT_RP_TEST_PROMPT
import com.zallevik.nativeapp.ModelPullState
import com.zallevik.nativeapp.migrateRpTestPrompt

/**
 * The caller keeps rpTestPrompt and promptMessage, so the draft text and the last status line
 * persist across recompositions of this content. The models list is used only when auto-testing is
 * switched on.
 */
@Composable
internal fun ColumnScope.ModelsScreenCardContent(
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
            // Reset is always enabled. It writes DEFAULT_RP_TEST_PROMPT to both the local field and
            // settings.
            TextButton(
                onClick = {
                    rpTestPrompt.value = DEFAULT_RP_TEST_PROMPT
                    app.saveSettings(
                        (app.settings ?: settings).copy(
                            rpTestPrompt = DEFAULT_RP_TEST_PROMPT,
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

/*
 * Renders the card body for one approved catalog model: its name and optional note, a status
 * label, pull progress or error text, and an action row. Every input arrives through the
 * constructor, so each instance draws one card from a fixed snapshot of pull state, install and
 * local approval flags, and the current model. Clicks go to installModelAction and
 * pullModelAction, and promptMessage is handed to the install action. The class does not change
 * any of its inputs itself.
 */

// Card body for one approved catalog model: name, status, pull progress and actions.
internal class ModelsScreenCardContent(
    private val pull: ModelPullState?,
    private val installed: Boolean,
    private val refusedLocally: Boolean,
    private val entry: ApprovedCatalogModel,
    private val currentModel: String?,
    private val app: AppState,
    private val settings: AppSettings,
    private val hostConfigured: Boolean,
    private val approvedLocally: Boolean,
    private val promptMessage: MutableState<String?>,
) {
    /**
     * Lays out a padded column holding a header row, optional progress or error lines, and an
     * action row, spaced 7dp apart.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The name column takes all leftover width through weight(1f), which keeps the
                // status label pinned at the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Only the entry whose name equals currentModel is drawn Bold, so the
                        // active model stands out from the SemiBold ones.
                        Text(
                            text = entry.name,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (currentModel == entry.name) FontWeight.Bold else FontWeight.SemiBold,
                        )
                        // A note that is empty or only whitespace is skipped, so no blank line is
                        // drawn.
                        if (entry.note.isNotBlank()) {
                            Text(entry.note, color = zalleVikMuted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Spacer(Modifier.size(10.dp))
                    // The first true branch wins, so install state beats local refusal and both
                    // beat pull state: an installed model reads "Installed" even if its pull
                    // record says "error".
                    when {
                        installed -> Text(
                            text = "Installed",
                            color = zalleVikGreen,
                            style = MaterialTheme.typography.labelSmall,
                        )

                        refusedLocally -> Text(
                            text = "Refused locally",
                            color = zalleVikRed,
                            style = MaterialTheme.typography.labelSmall,
                        )

                        // The percentage is truncated, not rounded: a percent of 0.456 gives 45.6,
                        // and toInt makes it "45%". Comparing status to a non-null string
                        // smart-casts pull to non-null here.
                        pull?.status == "pulling" -> Text(
                            text = "${(pull.percent * 100).toInt()}%",
                            color = zalleVikPurple,
                            style = MaterialTheme.typography.labelSmall,
                        )

                        pull?.status == "error" -> Text(
                            text = "Error",
                            color = zalleVikRed,
                            style = MaterialTheme.typography.labelSmall,
                        )

                        else -> Text(
                            text = "Not installed",
                            color = zalleVikFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // This bar takes no progress value, so it runs as an indeterminate animation under
                // the numeric percentage.
                if (pull?.status == "pulling") {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // The message shows only for an error pull with non-blank text, and that check
                // smart-casts pull.error to a non-null String.
                if (pull?.status == "error" && !pull.error.isNullOrBlank()) {
                    Text(pull.error, color = zalleVikRed, style = MaterialTheme.typography.labelSmall)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // At most one action appears: a model that is refused locally and not
                    // installed gets no button here.
                    when {
                        installed && currentModel == entry.name -> Text(
                            "Using this model",
                            color = zalleVikGreen,
                            style = MaterialTheme.typography.labelSmall,
                        )

                        // remember keeps the click handler from installModelAction and rebuilds it
                        // only when app, settings or entry change.
                        installed -> OutlinedButton(
                            onClick = remember(app, settings, entry) {
                                installModelAction(entry, app, settings, promptMessage)
                            },
                            content = useModelButtonContent,
                        )

                        // Pulling is blocked while any pull is running app-wide
                        // (app.pullingModels) or when no host is configured.
                        !refusedLocally -> OutlinedButton(
                            enabled = !app.pullingModels && hostConfigured,
                            onClick = remember(app, entry) {
                                pullModelAction(app, entry)
                            },
                            content = { pullModelLabel(pull) },
                        )
                    }
                    // This badge is independent of the action branch above and appears for any
                    // locally approved model that is not yet installed.
                    if (approvedLocally && !installed) {
                        Text(
                            text = "Verified on your devices",
                            color = zalleVikGreen,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
    }
}

/** Click handler for "Use this model": makes entry the model for new replies and says so. */
private fun installModelAction(
    entry: ApprovedCatalogModel,
    app: AppState,
    settings: AppSettings,
    promptMessage: MutableState<String?>,
): () -> Unit = {
    app.saveSettings((app.settings ?: settings).copy(model = entry.name))
    promptMessage.value = "Using ${entry.name} for new replies."
}

/** Click handler for the download button: pulls this one model. */
private fun pullModelAction(app: AppState, entry: ApprovedCatalogModel): () -> Unit = {
    app.pullModels(listOf(entry.name))
}

private val useModelButtonContent: @Composable RowScope.() -> Unit = { Text("Use this model") }

/** The download button's words; a failed pull offers a retry. */
@Composable
private fun RowScope.pullModelLabel(pull: ModelPullState?) {
    Text(
        when (pull?.status) {
            "pulling" -> "Downloading…"
            "error" -> "Retry download"
            else -> "Download"
        },
    )
}

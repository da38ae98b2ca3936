/*
 * Renders the card body for one approved catalog model: its name and optional note, a status
 * label, pull progress or error text, and an action row. Every input arrives through the
 * constructor, so each instance draws one card from a fixed snapshot of pull state, install and
 * local approval flags, and the current model. Clicks go to installModelAction and
 * pullModelAction, and promptMessage is handed to the install action. The class does not change
 * any of its inputs itself.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import com.zallevik.nativeapp.ModelPullState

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
    private val promptMessage: MutableState<String>,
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

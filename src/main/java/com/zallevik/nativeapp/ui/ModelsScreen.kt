/*
 * The Models tab: with no Ollama host it points to Settings, with an unreachable host it shows the
 * "Ollama not detected" panel, and otherwise it lists the approved catalog (download all, one card
 * per entry), the installed models with their role-play probe results, and the probe prompt card.
 * All data and actions come from AppState; the screen keeps only the prompt draft and the last
 * status message.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.normalizeBaseUrl

/**
 * onSettings is called by the buttons that send the user to the Settings tab to enter or fix the
 * Ollama address; nothing is drawn until app.settings is loaded.
 */
@Composable
fun ModelsScreen(app: AppState, onSettings: () -> Unit) {
    val settings = app.settings ?: return
    // Seeded when the tab is shown; a later change to the stored prompt does not replace the draft.
    val rpTestPrompt = remember { mutableStateOf(settings.rpTestPrompt) }
    // Set by the prompt card and by a catalog card's "Use this model", and shown under the catalog
    // heading as well as in the prompt card.
    val promptMessage = remember { mutableStateOf<String?>(null) }
    // Approved names that are neither installed nor refused on this device.
    val missingApproved = app.approvedCatalog
        .map { it.name }
        .filter { it !in app.installedModels && it !in settings.refusedModels }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Without a host, and with one that failed its last check, the list holds a single card.
        // A host not checked yet (ollamaReachable null) gets the full lists.
        if (normalizeBaseUrl(settings.ollamaUrl).isBlank()) {
            item { ModelsScreenItemContent(app, onSettings) }
            return@LazyColumn
        }
        if (app.ollamaReachable == false) {
            item { OllamaMissingContent(app, onSettings) }
            return@LazyColumn
        }

        // Disabled while any pull runs, since AppState drops a second batch rather than queue it.
        item {
            Button(
                onClick = { app.pullModels(missingApproved) },
                enabled = !app.pullingModels && missingApproved.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                ModelsScreenButtonLabel(app, missingApproved)
            }
        }
        item {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Approved models",
                        modifier = Modifier.weight(1f),
                        color = zalleVikText,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(onClick = { app.refreshApprovedCatalog() }) { Text("Refresh catalog") }
                }
                app.catalogStatus?.let { status ->
                    Text(status, color = zalleVikFaint, style = MaterialTheme.typography.labelSmall)
                }
                promptMessage.value?.let { message ->
                    Text(message, color = zalleVikGreen, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        items(app.approvedCatalog) { entry ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = zalleVikSurface),
            ) {
                // The class takes the Card's ColumnScope as an argument; hostConfigured is true
                // because the no-host case returned above.
                ModelsScreenCardContent(
                    pull = app.modelPullStates[entry.name],
                    installed = entry.name in app.installedModels,
                    refusedLocally = entry.name in settings.refusedModels,
                    entry = entry,
                    currentModel = settings.model,
                    app = app,
                    settings = settings,
                    hostConfigured = true,
                    approvedLocally = entry.name in settings.approvedModels,
                    promptMessage = promptMessage,
                )(this)
            }
        }

        item {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Installed models",
                    modifier = Modifier.weight(1f),
                    color = zalleVikText,
                    style = MaterialTheme.typography.titleMedium,
                )
                OutlinedButton(onClick = { app.refreshModels() }, enabled = !app.modelsLoading) {
                    if (app.modelsLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(15.dp), strokeWidth = 2.dp)
                    }
                    Text("Refresh")
                }
                TextButton(onClick = { app.testModelsForRoleplay(app.installedModels) }) { Text("Test all") }
            }
        }
        items(app.installedModels) { name ->
            val test = app.modelTestStates[name]
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = zalleVikSurface),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        OutlinedButton(onClick = { app.testModelForRoleplay(name) }) { Text("Test") }
                    }
                    // No status line until a test of this model has started.
                    if (test != null) {
                        when (test.status) {
                            "testing" -> Text("Testing…", color = zalleVikPurple, style = MaterialTheme.typography.labelSmall)
                            "approved" -> Text("Approved RP", color = zalleVikGreen, style = MaterialTheme.typography.labelSmall)
                            "refused" -> Text("Refused / censored", color = zalleVikRed, style = MaterialTheme.typography.labelSmall)
                            "error" -> Text(test.error, color = zalleVikRed, style = MaterialTheme.typography.labelSmall)
                        }
                        // The reply preview goes with a verdict only.
                        if ((test.status == "approved" || test.status == "refused") && test.reply.isNotBlank()) {
                            Text(test.reply, color = zalleVikMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = zalleVikSurface),
            ) {
                ModelsScreenCardContent(rpTestPrompt, promptMessage, app, settings, app.installedModels)
            }
        }
    }
}

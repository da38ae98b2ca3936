/*
 * The Settings tab: model host and generation values, this device and its sync, peers, LAN
 * discovery, appearance and updates. Text fields edit local drafts that one "Save settings" button
 * stores together; switches and the font-size slider save at once. Everything goes through
 * AppState.saveSettings.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * Draws nothing until app.settings is loaded. Each save copies the stored settings and changes
 * only what it owns, so a switch saved while text drafts are unsaved leaves those drafts as typed.
 */
@Composable
fun SettingsScreen(app: AppState) {
    val settings = app.settings ?: return
    // Each draft is re-seeded when its stored value changes (a save, its normalisation, a sync).
    var ollamaUrl by remember(settings.ollamaUrl) { mutableStateOf(settings.ollamaUrl) }
    var model by remember(settings.model) { mutableStateOf(settings.model) }
    var temperature by remember(settings.temperature) { mutableStateOf(settings.temperature.toString()) }
    var topP by remember(settings.topP) { mutableStateOf(settings.topP.toString()) }
    var repeatPenalty by remember(settings.repeatPenalty) { mutableStateOf(settings.repeatPenalty.toString()) }
    var numCtx by remember(settings.numCtx) { mutableStateOf(settings.numCtx.toString()) }
    var maxTokens by remember(settings.maxTokens) { mutableStateOf(settings.maxTokens.toString()) }
    var deviceName by remember(settings.deviceName) { mutableStateOf(settings.deviceName) }
    // Kept as a state object rather than a delegated var, because CopySyncKeyButton is handed the
    // object and copies whatever the draft holds at the tap.
    val syncKeyDraftState = remember(settings.syncKey) { mutableStateOf(settings.syncKey) }
    var syncPort by remember(settings.syncPort) { mutableStateOf(settings.syncPort.toString()) }
    var updateUrl by remember(settings.updateUrl) { mutableStateOf(settings.updateUrl) }
    var peerAddress by remember { mutableStateOf("") }
    var peerName by remember { mutableStateOf("") }
    // Follows the slider while it is dragged; it is saved once the drag ends.
    var fontScale by remember(settings.fontScale) { mutableFloatStateOf(settings.fontScale) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The last peer or sync error, shown at the top whichever section caused it.
        app.lastError?.let { Text(it, color = zalleVikRed) }

        SectionTitle("Model host")
        SettingsField("Ollama URL", ollamaUrl) { ollamaUrl = it }
        SettingsField("Model", model) { model = it }
        // Each installed model fills the Model draft; it is stored with the next Save settings.
        app.models.forEach { name ->
            TextButton(onClick = { model = name }) { Text(name) }
        }
        // Asks the stored host, not the URL being typed, so a new address is used only once saved.
        OutlinedButton(onClick = app::refreshModels) { Text("Refresh models") }
        SettingsField("Temperature", temperature) { temperature = it }
        SettingsField("Top-p", topP) { topP = it }
        SettingsField("Repeat penalty", repeatPenalty) { repeatPenalty = it }
        SettingsField("Context size", numCtx) { numCtx = it }
        SettingsField("Reply length", maxTokens) { maxTokens = it }

        SectionTitle("This device")
        SettingsField("Device name", deviceName) { deviceName = it }
        SettingsField(
            "Sync key",
            syncKeyDraftState.value,
            trailingIcon = { CopySyncKeyButton(LocalClipboardManager.current, syncKeyDraftState)() },
        ) { syncKeyDraftState.value = it }
        SettingsField("Sync port", syncPort) { syncPort = it }
        // A number that does not parse keeps its stored value. The text values go as typed;
        // saveSettings normalises the URL and fills a blank device name or sync key.
        Button(
            onClick = {
                app.saveSettings(
                    settings.copy(
                        ollamaUrl = ollamaUrl,
                        model = model,
                        temperature = temperature.toFloatOrNull() ?: settings.temperature,
                        topP = topP.toFloatOrNull() ?: settings.topP,
                        repeatPenalty = repeatPenalty.toFloatOrNull() ?: settings.repeatPenalty,
                        numCtx = numCtx.toIntOrNull() ?: settings.numCtx,
                        maxTokens = maxTokens.toIntOrNull() ?: settings.maxTokens,
                        deviceName = deviceName,
                        syncKey = syncKeyDraftState.value,
                        syncPort = syncPort.toIntOrNull() ?: settings.syncPort,
                        updateUrl = updateUrl,
                    )
                )
            },
            shape = RoundedCornerShape(12.dp),
        ) { Text("Save settings") }
        SwitchRow("Peer sync", settings.syncEnabled) { app.saveSettings(settings.copy(syncEnabled = it)) }
        Text("This device: ${app.localSyncUrl()}", color = zalleVikMuted)
        if (app.syncStatus.message.isNotBlank()) {
            Text(app.syncStatus.message, color = if (app.syncStatus.error) zalleVikRed else zalleVikMuted)
        }

        SectionTitle("Peers")
        app.peers.forEach { peer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(peer.name)
                    Text(peer.url, color = zalleVikMuted, style = MaterialTheme.typography.bodySmall)
                    // A lastSync of 0 means the peer was added but has not synced yet.
                    val lastSync = if (peer.lastSync == 0L) "never" else DateFormat.getDateTimeInstance().format(Date(peer.lastSync))
                    Text("Last sync: $lastSync", color = zalleVikFaint, style = MaterialTheme.typography.labelSmall)
                }
                IconButton(onClick = { app.removePeer(peer) }) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Remove peer")
                }
            }
        }
        SettingsField("Peer address", peerAddress) { peerAddress = it }
        SettingsField("Peer name (optional)", peerName) { peerName = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The fields are cleared whether or not the peer was added; a refusal shows in
            // lastError at the top.
            OutlinedButton(onClick = {
                app.addPeer(peerAddress, peerName)
                peerAddress = ""
                peerName = ""
            }) { Text("Add peer") }
            OutlinedButton(onClick = { app.syncNow() }, enabled = !app.syncing) { Text("Sync now") }
        }

        SectionTitle("LAN discovery")
        SwitchRow("Find devices on this network", settings.lanDiscoveryEnabled) {
            app.saveSettings(settings.copy(lanDiscoveryEnabled = it))
        }
        if (app.discoveryStatus.isNotBlank()) Text(app.discoveryStatus, color = zalleVikMuted)
        // Listed only: AppState itself adds a device whose sync-key fingerprint matches as a peer.
        app.discoveredDevices.forEach { device ->
            Column {
                Text(device.deviceName)
                Text("${device.host}:${device.syncPort}", color = zalleVikMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Sends a probe, or starts discovery when it is not running.
        OutlinedButton(onClick = app::probeDiscovery) { Text("Scan") }

        SectionTitle("Appearance")
        Text("Font size ${(fontScale * 100).roundToInt()}%")
        Slider(
            value = fontScale,
            onValueChange = { fontScale = it },
            // The same bounds saveSettings clamps to.
            valueRange = 0.8f..1.5f,
            onValueChangeFinished = { app.saveSettings(settings.copy(fontScale = fontScale)) },
        )
        SwitchRow("High contrast", settings.highContrast) { app.saveSettings(settings.copy(highContrast = it)) }

        SectionTitle("Updates")
        SettingsField("Update URL", updateUrl) { updateUrl = it }
        SwitchRow("Check for updates automatically", settings.autoCheckUpdates) {
            app.saveSettings(settings.copy(autoCheckUpdates = it))
        }
        OutlinedButton(onClick = { app.checkForUpdates() }, enabled = !app.checkingUpdate) { Text("Check for updates") }
        app.updateStatus?.let { Text(it, color = zalleVikMuted) }
        app.updateError?.let { Text(it, color = zalleVikRed) }
        app.availableUpdate?.let { update ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = zalleVikSurface),
            ) { UpdateColumn(update, app) }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

// onValueChange comes last, so a call can pass it as a trailing lambda after an optional icon.
@Composable
private fun SettingsField(
    label: String,
    value: String,
    trailingIcon: (@Composable () -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = trailingIcon,
        singleLine = true,
    )
}

// The whole row toggles, so the label and the switch act as one control.
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

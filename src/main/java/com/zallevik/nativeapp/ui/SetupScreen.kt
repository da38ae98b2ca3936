/*
 * Renders a first-run setup form that collects an Ollama base URL, a model name, a device name and
 * a sync key, then writes them back to AppState with setupComplete set. The form fields are seeded
 * once from the loaded settings and kept in saveable state. The discovered model list, the
 * scanning flag and the status message live in plain remembered state. A local findModels function
 * normalizes the URL, asks app.fetchModels for the installed models on a coroutine, and sends the
 * outcome both to this screen's state and to app.reportInstalledModels or app.reportOllamaFailure.
 * There are two exits: a controller-only save that blanks the URL and model, and a full save that
 * is enabled only once both are filled in.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallevik.nativeapp.AppSettings
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.DEFAULT_SYNC_PORT
import com.zallevik.nativeapp.normalizeBaseUrl
import com.zallevik.nativeapp.platformDefaultOllamaUrl
import com.zallevik.nativeapp.platformDeviceName
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(app: AppState) {
    // Nothing is rendered while settings are null. Both save buttons build on this snapshot
    // through copy, so any setting this form does not show keeps its stored value.
    val settings = app.settings ?: return
    // Without a platform default, don't prefill the stock loopback Ollama address.
    val systemOllamaUrl = platformDefaultOllamaUrl()
    val initialUrl = if (systemOllamaUrl.isBlank() && settings.ollamaUrl == "http://127.0.0.1:11434") {
        ""
    } else {
        settings.ollamaUrl
    }
    // rememberSaveable runs its initializer only once, so later changes to app.settings do not
    // refill fields the user is editing, and typed values survive recreation.
    var ollamaUrl by rememberSaveable { mutableStateOf(initialUrl) }
    var model by rememberSaveable { mutableStateOf(settings.model) }
    var deviceName by rememberSaveable { mutableStateOf(settings.deviceName) }
    var syncKey by rememberSaveable { mutableStateOf(settings.syncKey) }
    // This state uses plain remember, so it is lost on recreation. The LaunchedEffect below then
    // runs again and rescans if the URL field is non-blank.
    var models by remember { mutableStateOf<List<String>>(emptyList()) }
    var scanning by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageIsError by remember { mutableStateOf(false) }
    var ollamaMissing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // This is shared by the automatic scan and both refresh buttons, and it is the only place that
    // changes models, scanning, message, messageIsError and ollamaMissing, apart from the initial
    // values.
    fun findModels() {
        val url = normalizeBaseUrl(ollamaUrl)
        // A blank URL clears every result flag without a network call. Clearing the field
        // therefore also hides the unreachable panel and the model buttons.
        if (url.isBlank()) {
            models = emptyList()
            scanning = false
            message = null
            ollamaMissing = false
            return
        }
        // Setting scanning to true disables both refresh buttons until the coroutine finishes, so
        // these buttons cannot start overlapping fetches. Clearing the message stops a stale
        // result from showing during the check.
        scanning = true
        message = null
        // The scope comes from rememberCoroutineScope, so a pending fetch is cancelled when
        // SetupScreen leaves composition and then updates nothing.
        scope.launch {
            // The URL was captured before launch, so edits made while the fetch is running do not
            // change which host is queried or reported.
            val result = app.fetchModels(url)
            // The flag is reset before the result is examined, so the buttons are re-enabled after
            // both success and failure.
            scanning = false
            result.onSuccess { found ->
                ollamaMissing = false
                models = found
                app.reportInstalledModels(found)
                // A model is only filled in when the field is blank. For example, found = ["a",
                // "b"] with model "" gives "a", while a typed or stored name is kept even if it is
                // not in the list.
                if (model.isBlank() && found.isNotEmpty()) model = found.first()
                // For example, one model gives "1 model found." and three give "3 models found."
                message = if (found.isEmpty()) {
                    "Ollama answered but has no models. Pull one first."
                } else {
                    "${found.size} model${if (found.size == 1) "" else "s"} found."
                }
                // An empty list is shown in error colour, but ollamaMissing stays false, so the
                // "Try again" panel does not appear.
                messageIsError = found.isEmpty()
            }.onFailure { error ->
                ollamaMissing = true
                // When the error has no message, a generic text is used. The same string goes to
                // AppState and to the screen.
                val errorMessage = error.message ?: "Ollama not reachable."
                app.reportOllamaFailure(errorMessage)
                message = errorMessage
                messageIsError = true
            }
        }
    }

    // Keyed on Unit, this runs once each time the screen enters composition, and it scans
    // automatically only when a URL is present.
    LaunchedEffect(Unit) {
        if (normalizeBaseUrl(ollamaUrl).isNotBlank()) findModels()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the column at 640dp and the Box centres it on wide windows. Because
        // verticalScroll comes before padding, the padding scrolls with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = buildAnnotatedString {
                    // "Self" uses the solid text colour, while "Chat" is painted with a
                    // purple-to-pink gradient brush.
                    withStyle(SpanStyle(color = zalleVikText)) { append("Self") }
                    withStyle(SpanStyle(brush = Brush.linearGradient(listOf(zalleVikPurple, zalleVikPink)))) { append("Chat") }
                },
                fontSize = 38.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-1.4).sp,
            )
            Text(
                text = "Native Android, Windows and Arch Linux.",
                color = zalleVikMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = zalleVikPurple.copy(alpha = 0.14f)),
            ) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Text("Use this device as a controller only", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "No Ollama server is needed here. Browse, import, edit and sync your library; the model host runs on your PC. You can add a model host later in Settings.",
                        color = zalleVikMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This button is always enabled. Whatever is typed into the URL and model
                    // fields, it stores both as empty. The device name is trimmed and falls back
                    // to platformDeviceName() when blank, and the sync key is trimmed.
                    Button(
                        onClick = {
                            app.saveSettings(
                                settings.copy(
                                    ollamaUrl = "",
                                    model = "",
                                    deviceName = deviceName.trim().ifBlank { platformDeviceName() },
                                    syncKey = syncKey.trim(),
                                    setupComplete = true,
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text("Use as controller")
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = zalleVikSurface),
            ) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Model host (optional)", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "If you want this device to generate replies, enter the PC running Ollama. The model always runs on the PC over the network — no model weights are downloaded here.",
                        color = zalleVikMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = ollamaUrl,
                        onValueChange = { ollamaUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Ollama URL") },
                        placeholder = { Text("http://pc.example:11434") },
                        singleLine = true,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This is disabled during a scan, so a second fetch cannot start until the
                        // first one reports back.
                        OutlinedButton(onClick = { findModels() }, enabled = !scanning) {
                            Text(if (scanning) "Checking…" else "Refresh models")
                        }
                        // Shown only after a successful scan that found at least one model. The
                        // list empties again only when findModels runs with a blank URL.
                        if (models.isNotEmpty()) {
                            Text(
                                "Using ${models.size} discovered models",
                                modifier = Modifier.align(Alignment.CenterVertically),
                                color = zalleVikFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Green for a non-empty result and red for an empty list or a failure. Null
                    // hides the line, which happens during a scan or when the URL is blank.
                    message?.let {
                        Text(it, color = if (messageIsError) zalleVikRed else zalleVikGreen, style = MaterialTheme.typography.bodySmall)
                    }
                    // Appears only after a failed fetch. It stays until a later call succeeds or
                    // is made with a blank URL.
                    if (ollamaMissing) {
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = zalleVikRed.copy(alpha = 0.12f)) {
                            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    "Ollama is not reachable at this address.",
                                    color = zalleVikRed,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                OutlinedButton(onClick = { findModels() }, enabled = !scanning) {
                                    Text("Try again")
                                }
                            }
                        }
                    }
                    OutlinedTextField(
                        value = model,
                        onValueChange = { model = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Model") },
                        placeholder = { Text("llama3.2") },
                        singleLine = true,
                    )
                    if (models.isNotEmpty()) {
                        Text("Available models", color = zalleVikFaint, style = MaterialTheme.typography.labelSmall)
                        // Each discovered name becomes a button that replaces the model field's
                        // text, so the field can still hold a name that is not in the list.
                        models.forEach { discovered ->
                            TextButton(onClick = { model = discovered }) {
                                Text(discovered)
                            }
                        }
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = zalleVikSurface),
            ) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Your private sync group", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "No cloud account. Every device keeps a local library and syncs directly with the others when both apps are open, over Wi-Fi or Tailscale.",
                        color = zalleVikMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = deviceName,
                        onValueChange = { deviceName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Device name") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = syncKey,
                        onValueChange = { syncKey = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Sync key") },
                        trailingIcon = {
                            TextButton(onClick = { clipboard.setText(AnnotatedString(syncKey)) }) {
                                Text("Copy")
                            }
                        },
                        singleLine = true,
                    )
                    Text(
                        "Use the same key on your PC, laptop and phone. Treat it like a password.",
                        color = zalleVikFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // This is fixed text; the port number shown here is not read from settings.
                    Text(
                        "Sync port: $DEFAULT_SYNC_PORT (device address shown in Settings)",
                        color = zalleVikFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // This checks the raw field text, not the normalized URL. It is recomputed on every
            // recomposition, so the button enables as soon as both fields have non-whitespace
            // text.
            val canStartChatting = model.isNotBlank() && ollamaUrl.isNotBlank()
            // The full save stores the normalized URL and the trimmed model. It applies the same
            // device-name fallback and key trimming as the controller button.
            Button(
                onClick = {
                    app.saveSettings(
                        settings.copy(
                            ollamaUrl = normalizeBaseUrl(ollamaUrl),
                            model = model.trim(),
                            deviceName = deviceName.trim().ifBlank { platformDeviceName() },
                            syncKey = syncKey.trim(),
                            setupComplete = true,
                        ),
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                enabled = canStartChatting,
            ) {
                Text("Start chatting")
            }
            Text(
                "You can change all of this later in Settings.",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = zalleVikFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(20.dp))
        }
    }
}

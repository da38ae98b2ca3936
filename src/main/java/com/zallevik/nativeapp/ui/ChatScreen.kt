/*
 * One chat: a header with back, the character's avatar, the chat title and name, pin, edit (title
 * and memory) and delete; the messages with edit, delete, share, variant switching and regenerate
 * on the last assistant reply; and a composer that stores the user's message, streams the model's
 * reply from the Ollama host into the screen and stores it. The bundle is reloaded from the
 * repository after every write, and app.refresh() keeps the Chats list current.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.CharacterAvatar
import com.zallevik.nativeapp.ChatMessage
import com.zallevik.nativeapp.buildPrompt
import com.zallevik.nativeapp.shareText
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Shows the chat with id chatId. onBack is called by the back button and after the chat is
 * deleted; every other action is carried out here, through app.repository and app.ollama.
 */
@Composable
fun ChatScreen(app: AppState, chatId: String, onBack: () -> Unit) {
    // Nothing is drawn while settings are null. A reply uses the host, model and generation
    // values current when its stream starts.
    val settings = app.settings ?: return
    val repository = app.repository
    // Read once per chat id and again by reload(), so a change that arrives by sync shows after
    // the next write made here.
    var bundle by remember(chatId) { mutableStateOf(repository.getBundle(chatId)) }
    // Only the draft is saveable and survives recreation; a stream in progress is cancelled with
    // the screen's scope, and the state below starts afresh.
    var input by rememberSaveable(chatId) { mutableStateOf("") }
    // Non-null while a reply streams; partial holds the text received so far.
    var streaming by remember { mutableStateOf<StreamMode?>(null) }
    var partial by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var editingChat by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var editingMessage by remember { mutableStateOf<ChatMessage?>(null) }
    val scope = rememberCoroutineScope()

    fun reload() {
        app.refresh()
        bundle = repository.getBundle(chatId)
    }

    // New stores the user's text first and adds the reply as a message; Regenerate streams a new
    // reply for target (the last assistant message) and adds it as its active variant. The field
    // is cleared only after success; a failed send deletes the stored user message again and keeps
    // what was typed, so sending it again stores it once.
    fun stream(mode: StreamMode, text: String = "", target: ChatMessage? = null) {
        // One reply at a time: a second call while one streams is dropped.
        if (streaming != null) return
        streaming = mode
        partial = ""
        error = null
        scope.launch {
            var sent: ChatMessage? = null
            try {
                if (mode == StreamMode.New) {
                    sent = repository.addMessage(chatId, "user", text)
                    reload()
                }
                // The chat may have gone since the screen was drawn; then no request is made.
                val current = bundle ?: return@launch
                // For Regenerate the reply being replaced is left out of the prompt, so the model
                // answers the same user turn again.
                val prompt = buildPrompt(
                    current.character,
                    current.chat,
                    current.messages,
                    settings,
                    excludeLastAssistant = mode == StreamMode.Regenerate,
                )
                app.ollama.streamChat(settings.ollamaUrl, settings.model, prompt.messages, settings)
                    .collect { partial += it }
                val reply = partial.trim()
                if (mode == StreamMode.New) {
                    repository.addMessage(chatId, "assistant", reply)
                    input = ""
                } else if (target != null) {
                    // The new reply is appended and made active: with two variants it becomes the
                    // third, index 2.
                    repository.updateMessageVariants(target.id, target.variants + reply, target.variants.size)
                }
                reload()
            } catch (e: CancellationException) {
                // Cancellation (the screen left composition) is passed on, not shown as an error.
                throw e
            } catch (e: Exception) {
                sent?.let { repository.deleteMessage(it.id); reload() }
                error = e.message ?: e::class.simpleName ?: "Something went wrong."
            } finally {
                streaming = null
                partial = ""
            }
        }
    }

    val current = bundle
    // The chat or its character is gone (deleted here or by sync): only Back and a line show.
    if (current == null) {
        Column(Modifier.padding(16.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("This chat no longer exists.", color = zalleVikMuted)
        }
        return
    }
    val chat = current.chat
    val messages = current.messages
    val pinned = app.isPinned(chat.id)

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(zalleVikSurface)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            CharacterAvatar(current.character.name, current.character.avatar, size = 40.dp)
            Column(Modifier.weight(1f)) {
                Text(chat.title, color = zalleVikText, fontWeight = FontWeight.SemiBold)
                Text(current.character.name, color = zalleVikMuted, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { app.togglePinned(chat.id) }) {
                Icon(
                    if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                    contentDescription = if (pinned) "Unpin" else "Pin",
                    tint = if (pinned) zalleVikPurple else zalleVikFaint,
                )
            }
            IconButton(onClick = { editingChat = true }) { Icon(Icons.Filled.Edit, contentDescription = "Edit chat") }
            IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, contentDescription = "Delete chat") }
        }

        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            messages.forEachIndexed { index, message ->
                val isUser = message.role == "user"
                val isLast = index == messages.lastIndex
                // While a regenerated reply streams, the last message shows the new text in place
                // of its stored one, with an ellipsis until the first piece arrives.
                val text = if (streaming == StreamMode.Regenerate && isLast) partial.ifEmpty { "…" } else message.content
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(if (isUser) zalleVikSurfaceHigh else zalleVikSurface, RoundedCornerShape(12.dp))
                        .padding(10.dp),
                ) {
                    Text(
                        if (isUser) "You" else current.character.name,
                        color = if (isUser) zalleVikPink else zalleVikPurple,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(text, color = zalleVikText)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // These buttons are disabled while a reply streams: a Regenerate stream
                        // ends by writing the variants it started from, which would undo a change
                        // made meanwhile. Sharing writes nothing and stays enabled.
                        if (message.variants.size > 1) {
                            val active = message.active.coerceIn(0, message.variants.lastIndex)
                            IconButton(
                                onClick = {
                                    repository.updateMessageVariants(message.id, message.variants, active - 1)
                                    reload()
                                },
                                enabled = active > 0 && streaming == null,
                            ) { Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous variant") }
                            Text("${active + 1} / ${message.variants.size}", color = zalleVikMuted)
                            IconButton(
                                onClick = {
                                    repository.updateMessageVariants(message.id, message.variants, active + 1)
                                    reload()
                                },
                                enabled = active < message.variants.lastIndex && streaming == null,
                            ) { Icon(Icons.Filled.ChevronRight, contentDescription = "Next variant") }
                        }
                        IconButton(onClick = { editingMessage = message }, enabled = streaming == null) {
                            Icon(Icons.Filled.Edit, contentDescription = "Edit message", Modifier.size(18.dp))
                        }
                        IconButton(
                            onClick = {
                                repository.deleteMessage(message.id)
                                reload()
                            },
                            enabled = streaming == null,
                        ) { Icon(Icons.Filled.Delete, contentDescription = "Delete message", Modifier.size(18.dp)) }
                        IconButton(onClick = { shareText(message.content) }) {
                            Icon(Icons.Filled.Share, contentDescription = "Share message", Modifier.size(18.dp))
                        }
                        if (isLast && !isUser) {
                            IconButton(
                                onClick = { stream(StreamMode.Regenerate, target = message) },
                                enabled = streaming == null,
                            ) { Icon(Icons.Filled.Refresh, contentDescription = "Regenerate", Modifier.size(18.dp)) }
                        }
                    }
                }
            }
            // A new reply is not stored until it is complete, so while it streams it is drawn as an
            // extra bubble after the stored messages.
            if (streaming == StreamMode.New) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(zalleVikSurface, RoundedCornerShape(12.dp))
                        .padding(10.dp),
                ) {
                    Text(current.character.name, color = zalleVikPurple, style = MaterialTheme.typography.labelSmall)
                    Text(partial.ifEmpty { "…" }, color = zalleVikText)
                }
            }
        }

        error?.let { Text(it, color = zalleVikRed, modifier = Modifier.padding(horizontal = 12.dp)) }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text("Message") },
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = { if (input.isNotBlank()) stream(StreamMode.New, text = input.trim()) },
                enabled = streaming == null,
            ) { Text("Send") }
        }
    }

    // These drafts leave composition with the dialog, so each opening starts from the stored title
    // and memory.
    if (editingChat) {
        var title by remember { mutableStateOf(chat.title) }
        var memory by remember { mutableStateOf(chat.memory) }
        AlertDialog(
            onDismissRequest = { editingChat = false },
            title = { Text("Edit chat") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Title") })
                    OutlinedTextField(value = memory, onValueChange = { memory = it }, label = { Text("Memory") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    repository.updateChatTitleAndMemory(chat, title, memory)
                    editingChat = false
                    reload()
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editingChat = false }) { Text("Cancel") } },
        )
    }

    editingMessage?.let { message ->
        var text by remember(message.id) { mutableStateOf(message.content) }
        AlertDialog(
            onDismissRequest = { editingMessage = null },
            title = { Text("Edit message") },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Text") }) },
            confirmButton = {
                // Only the variant on show is rewritten; the others stay as they were.
                TextButton(onClick = {
                    repository.editActiveVariant(message.id, text)
                    editingMessage = null
                    reload()
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editingMessage = null }) { Text("Cancel") } },
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete chat?") },
            text = { Text("This removes the chat and all its messages.") },
            confirmButton = {
                // The lists are refreshed before leaving, so the screen below no longer shows the
                // chat.
                TextButton(onClick = {
                    confirmDelete = false
                    repository.deleteChat(chat.id)
                    app.refresh()
                    onBack()
                }) { Text("Delete", color = zalleVikRed) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/*
 * Renders an icon button that, when tapped, copies the current sync key text to the clipboard.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopySyncKeyButton(
    private val clipboard: ClipboardManager,
    private val syncKey: MutableState<String>
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // The click lambda is remembered per clipboard and state holder and reads syncKey.value
        // only at tap time, so later key changes are copied without rebuilding the lambda.
        IconButton(onClick = remember(clipboard, syncKey) { { clipboard.setText(AnnotatedString(syncKey.value)) } }) {
            Icon(Icons.Outlined.ContentCopy, contentDescription = "Copy sync key")
        }
    }
}

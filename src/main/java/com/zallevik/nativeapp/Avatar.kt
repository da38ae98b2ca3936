/*
 * Renders a character's round avatar by decoding its stored avatar string into a bitmap, and shows
 * a name-based placeholder whenever no bitmap is available.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zallevik.nativeapp.ui.InitialAvatar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CharacterAvatar(
    name: String,
    avatar: String?,
    size: Dp = 46.dp,
    modifier: Modifier = Modifier
) {
    // Decode off the main thread; falls back to the initial avatar while loading or on failure
    val image = produceState<ImageBitmap?>(null, avatar) {
        // Because produceState is keyed on avatar, a new string restarts decoding from null; a
        // null or blank string never reaches the background dispatcher.
        value = if (avatar.isNullOrBlank()) null else withContext(Dispatchers.Default) {
            decodeImageDataUrl(avatar)
        }
    }.value

    if (image != null) {
        // Crop fills the clipped circle, so non-square images lose their edges instead of
        // stretching.
        Image(
            bitmap = image,
            contentDescription = name,
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        InitialAvatar(name = name, size = size, modifier = modifier)
    }
}

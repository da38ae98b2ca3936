/*
 * The placeholder avatar: a purple circle holding the name's first letter in upper case, or "?"
 * when the name is blank.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * CharacterAvatar draws this while a character's image decodes, and when it has none or decoding
 * fails. size is the circle's diameter; modifier is applied before the size and the clip.
 */
@Composable
fun InitialAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    // Trimmed first, so " ada" gives "A" rather than a blank.
    val initial = name.trim().firstOrNull()?.uppercase() ?: "?"
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(zalleVikPurple),
        contentAlignment = Alignment.Center,
    ) {
        // The letter scales with the circle: 42% of the diameter, so 46dp gives about 19sp.
        Text(initial, color = zalleVikText, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.42f).sp)
    }
}

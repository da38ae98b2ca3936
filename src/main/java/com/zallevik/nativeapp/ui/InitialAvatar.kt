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

@Composable
fun InitialAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    val initial = name.trim().firstOrNull()?.uppercase() ?: "?"
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(zalleVikPurple),
        contentAlignment = Alignment.Center,
    ) {
        Text(initial, color = zalleVikText, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.42f).sp)
    }
}

/*
 * The app's colour palette (one name per colour, used directly by the screens) and ZalleVikTheme,
 * the dark Material theme built from it. High contrast swaps only the Material colour scheme, for
 * a black-and-white one: components that take their colours from MaterialTheme (buttons, text
 * fields, switches, the slider, progress indicators) and text without a colour of its own follow
 * it, while whatever a screen draws with a palette value directly (backgrounds, cards, the
 * navigation bar, coloured text) keeps its colour.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

val appBackground = Color(0xFF0F1117)
val zalleVikSurface = Color(0xFF181B24)
val zalleVikSurfaceHigh = Color(0xFF232735)
val zalleVikLine = Color(0xFF2E3343)
val zalleVikText = Color(0xFFF2F3F7)
val zalleVikMuted = Color(0xFFB0B6C6)
val zalleVikFaint = Color(0xFF868DA0)
val zalleVikPurple = Color(0xFF9B7BFF)
val zalleVikPink = Color(0xFFF062A8)
val zalleVikGreen = Color(0xFF3DD68C)
val zalleVikRed = Color(0xFFFF6B6B)

/**
 * Wraps content in MaterialTheme with the scheme built from the palette, or with the
 * black-and-white one when highContrast is set.
 */
@Composable
fun ZalleVikTheme(highContrast: Boolean = false, content: @Composable () -> Unit) {
    val colors = if (highContrast) {
        darkColorScheme(
            primary = Color.White,
            onPrimary = Color.Black,
            secondary = Color.White,
            onSecondary = Color.Black,
            background = Color.Black,
            onBackground = Color.White,
            surface = Color.Black,
            onSurface = Color.White,
            surfaceVariant = Color(0xFF1A1A1A),
            onSurfaceVariant = Color.White,
            outline = Color.White,
            error = Color(0xFFFF8080),
        )
    } else {
        darkColorScheme(
            primary = zalleVikPurple,
            onPrimary = Color.White,
            secondary = zalleVikPink,
            onSecondary = Color.White,
            background = appBackground,
            onBackground = zalleVikText,
            surface = zalleVikSurface,
            onSurface = zalleVikText,
            surfaceVariant = zalleVikSurfaceHigh,
            onSurfaceVariant = zalleVikMuted,
            outline = zalleVikLine,
            error = zalleVikRed,
        )
    }
    MaterialTheme(colorScheme = colors) {
        // Text outside a Surface (the screens draw on plain backgrounds) takes the theme's colour.
        CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content)
    }
}

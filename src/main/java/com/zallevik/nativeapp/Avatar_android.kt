/*
 * Turns an avatar string into an ImageBitmap with Android's Base64 and BitmapFactory, for
 * CharacterAvatar to call off the main thread.
 */
package com.zallevik.nativeapp

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Accepts either a "data:" URL or a bare base64 string; returns null if it can't be decoded
fun decodeImageDataUrl(dataUrl: String?): ImageBitmap? {
    if (dataUrl.isNullOrBlank()) return null
    // Base64 errors become null here, and BitmapFactory also returns null for bytes it cannot
    // decode.
    return runCatching {
        val commaIndex = dataUrl.indexOf(',')
        // For example, "data:image/png;base64,AAAA" keeps only "AAAA"; a data: string without a
        // comma is decoded whole.
        val base64 = if (dataUrl.startsWith("data:", ignoreCase = true) && commaIndex >= 0) {
            dataUrl.substring(commaIndex + 1)
        } else {
            dataUrl
        }.filterNot { it.isWhitespace() }
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
}

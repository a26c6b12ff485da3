/*
 * Draws a screen-share icon whose glyph, spoken label and tint all follow one shared Boolean
 * state, so the icon flips whenever that state changes.
 */
package com.brirofen.elcremote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Reading running.value during composition makes Compose redraw this icon when the state is
 * written elsewhere; the class holds no state of its own.
 */
class HomeScreenIconLambda(private val running: State<Boolean>) {
    @Composable
    operator fun invoke() {
        // While sharing, show the stop icon in green; otherwise the start icon in the theme colour
        Icon(
            if (running.value) Icons.Default.StopScreenShare else Icons.Default.ScreenShare,
            contentDescription = if (running.value) "画面共有を停止" else "画面共有を開始",
            tint = if (running.value) Color(0xFF3DDC84) else MaterialTheme.colorScheme.primary
        )
    }
}

package com.game.crown.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

val AccentPalette = listOf(
    Color(0xFF00D2FF), // cyan
    Color(0xFFFF8A00), // orange
    Color(0xFF7C4DFF), // violet
    Color(0xFF00E676), // green
    Color(0xFFFF1744)  // red
)

/* ===================== Фоновая обёртка ===================== */
@Composable
fun Bg(theme: Int, overlay: Float = 0.25f, content: @Composable BoxScope.() -> Unit) {
    // The overlay alpha sets how much of the background is hidden; 0 leaves it untouched, 1 makes
    // it fully black.
    Box(modifier = Modifier.fillMaxSize()) {
        // затемняющий слой под содержимым
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = overlay))
        )
        // Content is emitted after the dimming layer, so it draws above it and is not darkened.
        content()
    }
}

/* ===================== Экран загрузки ===================== */
@Composable
fun LoadingScreen() {
    Bg(theme = 0) {
    }
}

/*
 * Defines the app's navy and gold colours and wraps content in a Material 3 theme built from a
 * single dark colour scheme.
 */
package com.dravaria.signtranslator.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val IesNavy = Color(0xFF0B3D66)

/** A translucent navy used as the translation screen's backdrop. */
val TranslationBg = Color(0xDD0B3D66)
val IesGold = Color(0xFFC9A227)

/**
 * Gold is both the primary and the secondary accent and navy is the surface; every other role
 * keeps the darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
    primary = IesGold,
    secondary = IesGold,
    surface = IesNavy,
)

/** Always dark. */
@Composable
fun SignTranslatorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}

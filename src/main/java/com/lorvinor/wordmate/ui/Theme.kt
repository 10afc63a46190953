/*
 * Defines light and dark Material 3 color schemes and picks one based on the system dark-theme
 * setting.
 */
package com.lorvinor.wordmate.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the defaults from lightColorScheme.
 */
private val light = lightColorScheme(
    primary = Brand.violet,
    secondary = Brand.coral,
    background = Color(0xFFF2F2F7),
    surface = Color(0xFFFFFFFF),
)

/**
 * Shares its secondary color with the light scheme but uses its own primary.
 */
private val dark = darkColorScheme(
    primary = Color(0xFF9D93FF),
    secondary = Brand.coral,
    background = Color(0xFF000000),
    surface = Color(0xFF1C1C1E),
)

@Composable
fun WordmateTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read on each composition, so a change in the system setting swaps the
    // scheme.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) dark else light, content = content)
}

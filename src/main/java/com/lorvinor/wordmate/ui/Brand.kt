/*
 * Holds the two brand colours and a linear gradient blending violet into coral.
 */
package com.lorvinor.wordmate.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Brand colours and gradient. */
object Brand {
    val violet = Color(0xFF6B5CF2)
    val coral = Color(0xFFFA6B8C)
    val gradient: Brush = Brush.linearGradient(listOf(violet, coral))
}

package com.lorvinor.wordmate.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorvinor.wordmate.ui.Brand

/**
 * Translucent surface fill with a hairline border, both clipped to [shape]. Reads the theme, so
 * the fill follows light and dark mode.
 */
@Composable
fun Modifier.glass(shape: Shape = RoundedCornerShape(20.dp)): Modifier {
    val scheme = MaterialTheme.colorScheme
    return this
        .clip(shape)
        .background(scheme.surface.copy(alpha = 0.72f), shape)
        .border(1.dp, scheme.onSurface.copy(alpha = 0.08f), shape)
}

/**
 * Full-width pill button with a text label. While [loading] it shows a spinner instead of the
 * label and takes no taps.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 54.dp),
        enabled = enabled && !loading,
        shape = CircleShape,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** An error line on an error-tinted card; draws nothing when [message] is null. */
@Composable
fun ErrorBanner(message: String?) {
    if (message == null) return
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(20.dp))
        Text(message, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Fills the screen with the theme background under a soft wash of the brand gradient, faint
 * enough that text on it stays readable.
 */
@Composable
fun BrandBackground(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .background(Brush.linearGradient(listOf(Brand.violet.copy(alpha = 0.14f), Brand.coral.copy(alpha = 0.10f)))),
    ) { content() }
}

/** A glass row holding [leadingIcon] and then the field [content], which takes the rest of the width. */
@Composable
fun GlassField(leadingIcon: @Composable () -> Unit, content: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .glass(RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon()
        Box(Modifier.weight(1f)) { content() }
    }
}

/** A [size] square with rounded corners filled with the brand gradient; [content] is centred. */
@Composable
fun GradientBadge(size: Dp, cornerRadius: Dp, content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier.size(size).background(Brand.gradient, RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

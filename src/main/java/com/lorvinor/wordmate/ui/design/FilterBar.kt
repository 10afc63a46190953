/*
 * Draws a horizontally scrolling row of pill-shaped labels, one per option, and passes the tapped
 * option's value to onSelect. The bar keeps no selection state of its own, only its scroll
 * position. The highlight therefore moves only when the caller passes the new value back as
 * selection.
 */
package com.lorvinor.wordmate.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvinor.wordmate.ui.Brand

/**
 * Each option pairs a value with its label, and any option whose value equals selection under ==
 * is highlighted. Two equal values are both highlighted, a selection that matches nothing
 * highlights none, and empty options give an empty row.
 */
@Composable
fun <T> FilterBar(
    options: List<Pair<T, String>>,
    selection: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Combining fillMaxWidth with horizontalScroll lets labels wider than the screen be swiped
    // rather than squeezed.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEach { (value, label) ->
            val isSel = value == selection
            val shape = CircleShape
            // The selected pill gets Brand.gradient with white text, and the others get glass.
            // Padding comes last, so it lies inside the background and the tap area. The Tab role
            // plus the selected flag tell accessibility services which pill is current.
            Text(
                text = label,
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .then(if (isSel) Modifier.background(Brand.gradient, shape) else Modifier.glass(shape))
                    .clickable(role = Role.Tab, onClick = { onSelect(value) })
                    .semantics { selected = isSel }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (isSel) Color.White else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

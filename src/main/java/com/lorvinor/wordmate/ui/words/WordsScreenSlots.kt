/*
 * Supplies fixed composable lambdas that draw the icons and labels on the words screen, each built
 * once as a value on a single object. Every label is read through stringResource when composed, so
 * it follows the app's current resources, while colours come either from hard-coded white or from
 * the theme's error colour.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvinor.wordmate.R

/**
 * Internal holder for the stateless `@Composable` lambdas used by
 * [WordsScreen] that just render icons, text labels, or button content
 * (no captured state, no side effects).
 */
object WordsScreenSlots {
    /**
     * The add icon carries a localized content description, whereas searchIcon and the delete icon
     * pass null, so accessibility services skip them; its white tint is fixed rather than taken
     * from the theme.
     */
    internal val addIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Add, stringResource(R.string.words_add), tint = Color.White) }

    internal val searchIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Search, contentDescription = null) }

    /**
     * The RowScope receiver lets this fill a button's row content; the icon and text share the
     * theme's error colour, with 6 dp between them.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Filled.Delete,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
            Text(
                stringResource(R.string.word_delete),
                modifier = Modifier.padding(start = 6.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val saveButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.common_save), fontWeight = FontWeight.SemiBold) }

    /**
     * This and the next two slots each show one localized add-mode label with default text
     * styling.
     */
    internal val addModeTypeText: @Composable () -> Unit =
        { Text(stringResource(R.string.add_mode_type)) }

    internal val addModeTopicsText: @Composable () -> Unit =
        { Text(stringResource(R.string.add_mode_topics)) }

    internal val addModeLevelsText: @Composable () -> Unit =
        { Text(stringResource(R.string.add_mode_levels)) }

    /**
     * Draws the same search glyph as searchIcon but adds a lookup description and white tint.
     */
    internal val addWordLookupIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Search, stringResource(R.string.add_word_lookup), tint = Color.White) }

    /**
     * Renders nothing, for slots that must receive some composable.
     */
    internal val emptyContent: @Composable () -> Unit = {}
}

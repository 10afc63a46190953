/*
 * Supplies a shared row-scoped slot lambda that draws the localized done label, for use as button
 * content.
 */
package com.lorvinor.wordmate.ui.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorvinor.wordmate.R

internal val doneButtonText: @Composable RowScope.() -> Unit =
    @Composable { Text(stringResource(R.string.common_done)) }

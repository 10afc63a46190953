/*
 * Shared composable slot lambdas for the voice consent dialog and delete action, each drawing a
 * localized string resource so callers can pass them as content without rebuilding them.
 */
package com.lorvinor.wordmate.ui.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.lorvinor.wordmate.R

internal val consentTitle: @Composable () -> Unit = @Composable { Text(stringResource(R.string.voice_consent_title)) }

internal val consentBody: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.voice_consent_body))
}

/**
 * Row-scoped so it fits a button's content slot; the semibold weight sets the agree choice apart
 * from cancel.
 */
internal val agreeButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.voice_consent_agree), fontWeight = FontWeight.SemiBold)
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.common_cancel))
}

internal val deleteIcon: @Composable () -> Unit = @Composable {
    // The localized label serves as the icon's content description, and the theme's error tint
    // marks deletion.
    Icon(
        Icons.Filled.Delete, stringResource(R.string.voice_delete),
        tint = MaterialTheme.colorScheme.error,
    )
}

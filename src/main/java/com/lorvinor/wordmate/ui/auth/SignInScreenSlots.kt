/*
 * Provides ready-made composable lambdas that fit Compose slot parameters: a leading email icon, a
 * badge icon for a Box-scoped slot, and two button contents for Row-scoped slots. Each is a
 * property on an object, so every caller reuses the same lambda instance.
 */
package com.lorvinor.wordmate.ui.auth

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvinor.wordmate.R

internal object SignInScreenSlots {
    /**
     * A null contentDescription keeps the icon silent for accessibility, and the tint is read from
     * the current theme's onSurfaceVariant when it is composed.
     */
    val emailIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Email, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * As a BoxScope extension, this only fits a Box-scoped slot; its 48dp size and white tint do
     * not change with the theme.
     */
    val badgeIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(
            painter = painterResource(id = R.drawable.ic_bubbles),
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color.White,
        )
    }

    /**
     * The arrow has no description, so the button is announced by its text alone; the 4dp start
     * padding on the text makes the gap after the icon.
     */
    val changeEmailButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(text = stringResource(R.string.auth_change_email), modifier = Modifier.padding(start = 4.dp))
    }

    /**
     * The label is read from resources at composition, so it follows the current locale.
     */
    val resendButtonText: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.auth_resend))
    }
}

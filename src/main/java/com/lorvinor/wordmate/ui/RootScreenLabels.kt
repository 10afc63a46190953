package com.lorvinor.wordmate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvinor.wordmate.R

// Notification-prompt labels. They stay lambda slots (not plain `String`s) because
// `stringResource()` must run inside a composition.
internal val notifAllowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.onb_notif_allow)) }

/**
 * The RowScope receiver lets these two fill a button's content slot.
 */
internal val notifSkipLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.onb_notif_skip)) }

/**
 * The title and body take no receiver, so they fit plain composable slots.
 */
internal val notifTitle: @Composable () -> Unit = { Text(stringResource(R.string.onb_notif_title)) }

internal val notifBody: @Composable () -> Unit = { Text(stringResource(R.string.onb_notif_body)) }

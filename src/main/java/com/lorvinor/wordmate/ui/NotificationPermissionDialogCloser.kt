package com.lorvinor.wordmate.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Closes the notification permission dialog.
 */
private class
/**
 * Wraps the close call as a plain function value, capturing context and visibility state.
 */
NotificationPermissionDialogCloser(
    private val context: Context,
    private val show: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = notificationPermissionDialogClose(context, show)
}

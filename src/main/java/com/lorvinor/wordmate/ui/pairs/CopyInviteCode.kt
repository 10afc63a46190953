/*
 * Copies an invite's code to the clipboard as plain text labelled "code", then sets the caller's
 * copied flag to true.
 */
package com.lorvinor.wordmate.ui.pairs

import android.content.ClipData

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import com.lorvinor.wordmate.domain.Invite

internal suspend fun copyInviteCode(
    clipboard: Clipboard,
    invite: Invite,
    copiedState: MutableState<Boolean>,
) {
    val clip = ClipData.newPlainText("code", invite.code)
    clipboard.setClipEntry(ClipEntry(clip))
    // Reached only if setClipEntry returns normally.
    copiedState.value = true
}

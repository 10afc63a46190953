/*
 * Requests an invite of the selected pair type from the view model, then stores either the invite
 * or the failure's message key.
 */
package com.lorvinor.wordmate.ui.pairs

import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.domain.Invite
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.vm.PairsViewModel

internal suspend fun createInvite(
    model: PairsViewModel,
    typeState: MutableState<PairType>,
    inviteState: MutableState<Invite?>,
    errorKeyState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching { model.createInvite(typeState.value) }
        .onSuccess { inviteState.value = it }
        .onFailure { errorKeyState.value = it.messageKey() }
    // Busy is cleared after either outcome, because runCatching absorbs the exception.
    busyState.value = false
}

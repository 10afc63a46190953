/*
 * Leaves the given pair through the view model, then calls onClose on success or stores the
 * failure's message key; unlike the create and join helpers, it resets no busy flag.
 */
package com.lorvinor.wordmate.ui.pairs

import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.vm.PairsViewModel

internal suspend fun leavePair(
    model: PairsViewModel,
    summary: PairSummary,
    onClose: () -> Unit,
    errorKeyState: MutableState<String?>,
) {
    runCatching { model.leave(summary) }
        .onSuccess { onClose() }
        .onFailure { errorKeyState.value = it.messageKey() }
}

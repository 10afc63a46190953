/*
 * Accepts an invite through the view model using the entered code, then calls onDone on success or
 * stores the failure's message key.
 */
package com.lorvinor.wordmate.ui.pairs

import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.vm.PairsViewModel

internal suspend fun joinByCode(
    model: PairsViewModel,
    codeState: MutableState<String>,
    onDone: () -> Unit,
    errorKeyState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching { model.accept(codeState.value) }
        .onSuccess { onDone() }
        .onFailure { errorKeyState.value = it.messageKey() }
    // Cleared after either outcome.
    busyState.value = false
}

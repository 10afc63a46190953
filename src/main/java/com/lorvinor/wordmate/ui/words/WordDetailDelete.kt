/*
 * Deletes the card through the view model. Only success calls the close callback; on failure the
 * error message is set and nothing closes.
 */
package com.lorvinor.wordmate.ui.words

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.textFor
import com.lorvinor.wordmate.vm.WordsViewModel

internal suspend fun wordDetailDelete(
    model: WordsViewModel,
    card: WordCard,
    onClose: () -> Unit,
    context: Context,
    error: MutableState<String?>,
) {
    runCatching { model.delete(card) }
        .onSuccess { onClose() }
        .onFailure { error.value = context.textFor(it.messageKey()) }
}

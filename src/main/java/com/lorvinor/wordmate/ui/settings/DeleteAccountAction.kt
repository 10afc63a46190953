/*
 * Deletes the account through the model, reports any non-cancellation failure as a message key in
 * errorKey, then clears the deleting flag.
 */
package com.lorvinor.wordmate.ui.settings

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.AppViewModel
import com.lorvinor.wordmate.ui.messageKey
import kotlin.coroutines.cancellation.CancellationException

internal class DeleteAccountAction(
    private val model: AppViewModel,
    private val errorKey: MutableState<String?>,
    private val deleting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            model.deleteAccount()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            errorKey.value = e.messageKey()
        }
        // This line is skipped when cancellation is rethrown, so deleting then stays true.
        deleting.value = false
    }
}

package com.lorvinor.wordmate.ui.settings

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.vm.WordsViewModel
import kotlin.coroutines.cancellation.CancellationException

internal class SetLevelAction(
    private val words: WordsViewModel,
    private val level: LearningLevel,
    private val errorKey: MutableState<String?>,
) {
    /**
     * Failures other than cancellation are reported only as a message key in errorKey and never
     * rethrown, so callers cannot detect them.
     */
    suspend operator fun invoke() {
        try {
            words.setLevel(level)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            errorKey.value = e.messageKey()
        }
    }
}

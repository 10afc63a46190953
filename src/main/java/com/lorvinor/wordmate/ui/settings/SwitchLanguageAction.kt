/*
 * Switches the learning language through the words view model using only the language's lang,
 * reports any non-cancellation failure as a message key in errorKey, then clears
 * switchingLanguage.
 */
package com.lorvinor.wordmate.ui.settings

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.vm.WordsViewModel
import kotlin.coroutines.cancellation.CancellationException

internal class SwitchLanguageAction(
    private val words: WordsViewModel,
    private val language: LearningLanguage,
    private val errorKey: MutableState<String?>,
    private val switchingLanguage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            words.switchLanguage(language.lang)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            errorKey.value = e.messageKey()
        }
        // This line is skipped on cancellation, so switchingLanguage keeps its value in that case.
        switchingLanguage.value = null
    }
}

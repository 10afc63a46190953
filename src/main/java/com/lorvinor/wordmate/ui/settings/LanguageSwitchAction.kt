/*
 * Passes a language and level straight to switchLanguage; any failure, including cancellation,
 * reaches the caller.
 */
package com.lorvinor.wordmate.ui.settings

import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.vm.WordsViewModel

class LanguageSwitchAction(private val words: WordsViewModel) {
    suspend operator fun invoke(lang: String, level: LearningLevel) {
        words.switchLanguage(lang, level)
    }
}

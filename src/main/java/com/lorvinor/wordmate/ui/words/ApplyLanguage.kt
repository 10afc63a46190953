/*
 * Suspends while the view model switches to the given language code and learning level.
 */
package com.lorvinor.wordmate.ui.words

import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.vm.WordsViewModel

internal suspend fun applyLanguage(
    vm: WordsViewModel,
    code: String,
    level: LearningLevel,
) {
    vm.switchLanguage(code, level)
}

/*
 * Clears showAdd before suspending on pathContext.onStudy, so the flag is already false even if
 * that call throws or never returns.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.ui.lessons.PathContext

internal suspend fun closeAddAndStudy(
    lesson: Lesson,
    pathContext: PathContext,
    showAdd: MutableState<Boolean>,
) {
    showAdd.value = false
    pathContext.onStudy(lesson)
}

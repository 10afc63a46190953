/*
 * Forwards a lesson to the supplied suspending study callback unchanged.
 */
package com.lorvinor.wordmate.ui.today

import com.lorvinor.wordmate.domain.Lesson

internal suspend fun studyLesson(onStudyLesson: suspend (Lesson) -> Unit, lesson: Lesson) {
    onStudyLesson(lesson)
}

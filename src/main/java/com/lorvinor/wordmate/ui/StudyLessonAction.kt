package com.lorvinor.wordmate.ui

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel
import com.lorvinor.wordmate.vm.WordsViewModel

/**
 * Studies a tapped lesson through studyLesson.
 */
private class StudyLessonAction(
    private val lessons: LessonsViewModel,
    private val words: WordsViewModel,
    private val study: StudyViewModel,
    private val explainLang: String,
    private val selected: MutableState<AppTab>,
    private val overlay: MutableState<Overlay?>,
) : suspend (Lesson) -> Unit {
    /**
     * Captures view models, explanation language and tab and overlay state once, so each tap
     * passes only the lesson.
     */
    override suspend fun invoke(lesson: Lesson) = studyLesson(lessons, words, study, explainLang, selected, overlay, lesson)
}

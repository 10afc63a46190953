package com.lorvinor.wordmate.ui.lessons

import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel
import com.lorvinor.wordmate.vm.VocabTestMode

/**
 * Dependencies the learning path passes on to its tiles, grouped in one holder.
 */
internal class PathContext(
    val lessons: LessonsViewModel,
    val study: StudyViewModel,
    /** Starts studying the given lesson. */
    val onStudy: suspend (Lesson) -> Unit,
    /** Opens a vocab test of the given mode. */
    val onOpenTest: (VocabTestMode) -> Unit,
)

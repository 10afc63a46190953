package com.lorvinor.wordmate.domain

/**
 * The lesson path and the operations on its lessons.
 */
interface LessonsService {

    /**
     * The learner's path, in order, for [level], each lesson carrying its [LessonStatus].
     */
    suspend fun lessonPath(level: LearningLevel): List<Lesson>

    /** Start the lesson; returns a count of affected words. */
    suspend fun startLesson(id: String): Int

    /** Mark the lesson known; returns a count of affected words. */
    suspend fun markKnown(seq: Int): Int

    /** The words for [termIds], with glosses in [explainLang] where available. */
    suspend fun words(termIds: List<String>, explainLang: String): List<LessonWord>

    /** Place the learner as knowing the path through [knownThroughRank]; returns a count. */
    suspend fun applyPlacement(knownThroughRank: Int): Int

    /** Up to [count] quiz questions over words ranked within [ranks]. */
    suspend fun quiz(ranks: IntRange, count: Int): List<VocabQuestion>
}

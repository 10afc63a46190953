package com.lorvinor.wordmate.domain

/**
 * Derives a [LessonStatus] for each lesson from the learner's cards plus the lesson's `known` flag.
 *
 * Gating is by completion: a lesson is open once the lesson before it is complete.
 */
object LessonPath {

    /** A term counts as learned once its card is in Review or Relearning. */
    fun isLearned(card: FsrsCard): Boolean =
        card.state == CardState.Review || card.state == CardState.Relearning

    /**
     * Statuses for every lesson, keyed by [Lesson.id].
     *
     * @param lessons The full path (any order — sorted by `seq` here).
     * @param cards This learner's cards keyed by termId. A term with no card isn't learned.
     */
    fun statuses(lessons: List<Lesson>, cards: Map<String, FsrsCard>): Map<String, LessonStatus> {
        val result = mutableMapOf<String, LessonStatus>()
        // Whether the previous lesson is complete. The first lesson is open only if its seq is 1.
        var previousComplete = lessons.minByOrNull { it.seq }?.seq == 1
        for (lesson in lessons.sortedBy { it.seq }) {
            // Term ids without a card are dropped, but termIds size stays the total: 3 ids, 2
            // cards, 1 learned gives Started(1, 3).
            val lessonCards = lesson.termIds.mapNotNull(cards::get)
            val learned = lessonCards.count(::isLearned)
            val status = when {
                lesson.known -> LessonStatus.Known
                // Checked before the lock, so a fully learned lesson shows Done even behind an
                // incomplete one. A lesson with no terms never reaches Done.
                lesson.termIds.isNotEmpty() && learned == lesson.termIds.size -> LessonStatus.Done
                !previousComplete -> LessonStatus.Locked
                lessonCards.isEmpty() -> LessonStatus.Available
                else -> LessonStatus.Started(learned, lesson.termIds.size)
            }
            result[lesson.id] = status
            // Each lesson's gate depends only on the status just given to the one before it.
            previousComplete = status.isComplete
        }
        return result
    }

    /**
     * The lesson a learner should do next — the first that's open but not complete. Null if there
     * is none.
     */
    fun next(lessons: List<Lesson>, cards: Map<String, FsrsCard>): Lesson? {
        val statuses = statuses(lessons, cards)
        return lessons.sortedBy { it.seq }.firstOrNull {
            val status = statuses[it.id]
            status != null && status.isOpen && !status.isComplete
        }
    }
}

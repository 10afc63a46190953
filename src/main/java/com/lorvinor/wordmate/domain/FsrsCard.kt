package com.lorvinor.wordmate.domain

import java.time.Instant

/**
 * State passed into Fsrs.next().
 *
 * stability and difficulty both 0 mark a card that has not been scored yet.
 * Once the first review lands they're populated by the FSRS algorithm.
 *
 * learningSteps is the index into Fsrs.learningSteps/relearningSteps; Good
 * advances it, Hard keeps it and Again resets it to 0.
 */
data class FsrsCard(
    val state: CardState = CardState.New,
    val due: Instant,
    val stability: Double = 0.0,
    val difficulty: Double = 0.0,
    val reps: Int = 0,
    val lapses: Int = 0,
    val lastReview: Instant? = null,
    val scheduledDays: Int = 0,
    val learningSteps: Int = 0,
) {
    /**
     * This is true for Relearning as well as Learning.
     */
    val isLearning: Boolean
        get() = state == CardState.Learning || state == CardState.Relearning

    companion object {
        /**
         * Due at creation, with zero stability and difficulty, so the first review takes the
         * initial-difficulty path.
         */
        fun new(at: Instant): FsrsCard = FsrsCard(due = at)
    }
}

package com.lorvinor.wordmate.domain

import java.time.Instant

/**
 * The learning state of a card, derived from its review state.
 */
enum class WordGroup {
    Due,
    Hard,
    Learning,
    New,
    Known;

    companion object {
        /** The progress/group states in pick order. */
        val states: List<WordGroup> = listOf(Due, Learning, New, Known)

        /**
         * Group membership. Order matters — a never-reviewed card is `New`
         * before the due check.
         */
        fun of(card: WordCard, now: Instant): WordGroup {
            if (card.isNew) return New
            // A card due exactly at now counts as Due, so learning cards that are already due
            // return Due, not Learning.
            if (!card.fsrs.due.isAfter(now)) return Due
            if (card.fsrs.isLearning) return Learning
            return Known
        }
    }
}

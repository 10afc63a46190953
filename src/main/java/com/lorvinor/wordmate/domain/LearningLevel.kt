package com.lorvinor.wordmate.domain

import com.lorvinor.wordmate.R

/**
 * Internal frequency tiers keyed to corpus rank.
 */
enum class LearningLevel(val wire: String) {
    Beginner("beginner"),
    Elementary("elementary"),
    Intermediate("intermediate"),
    Advanced("advanced");

    /**
     * The bands are contiguous and non-overlapping from 1 to 10000, so each rank in that span has
     * exactly one level; for example, rank 2501 is Intermediate.
     */
    val ranks: IntRange
        get() = when (this) {
            Beginner -> 1..1000
            Elementary -> 1001..2500
            Intermediate -> 2501..5000
            Advanced -> 5001..10000
        }

    /** The string resource naming this level. */
    val titleRes: Int
        get() = when (this) {
            Beginner -> R.string.level_beginner
            Elementary -> R.string.level_elementary
            Intermediate -> R.string.level_intermediate
            Advanced -> R.string.level_advanced
        }

    companion object {
        /** The level whose rank band contains `rank`; ranks below every band
         *  map to Beginner, ranks above every band to Advanced. */
        fun containing(rank: Int): LearningLevel =
            entries.firstOrNull { rank in it.ranks }
                ?: if (rank < 1) Beginner else Advanced
    }
}

package com.lorvinor.wordmate.domain

/** A card's position in the learning pipeline (stored value 0..3). */
enum class CardState(val value: Int) {
    /**
     * These numbers are stored, so never renumber them; of() decodes any unknown value as New.
     */
    New(0),          // Not yet studied
    Learning(1),     // In the initial learning steps
    Review(2),       // Graduated to spaced repetition
    Relearning(3);   // Forgot a review card, re-learning it

    companion object {
        /** State for a stored value; unknown values fall back to New. */
        fun of(value: Int): CardState =
            entries.firstOrNull { it.value == value } ?: New
    }
}

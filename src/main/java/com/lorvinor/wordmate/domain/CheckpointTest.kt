package com.lorvinor.wordmate.domain

import kotlin.math.ceil

/**
 * Checkpoint test (12 questions, 85% to pass) — how many questions,
 * how many correct answers are enough.
 */
class CheckpointTest(val total: Int = QUESTION_COUNT) {
    var asked: Int = 0
        private set
    var correct: Int = 0
        private set

    /** Is the test over? */
    val isFinished: Boolean get() = asked >= total

    /** Number of correct answers required to pass (ceil(0.85·total)). */
    val needed: Int get() = ceil(total * PASS_RATIO - 1e-9).toInt()

    /** Did you get 85% or more? (Only meaningful after the end.) */
    val passed: Boolean get() = isFinished && correct >= needed

    fun answer(isCorrect: Boolean) {
        // Answers after the last question are ignored, so asked never exceeds total and correct
        // never exceeds asked.
        if (isFinished) return
        asked += 1
        if (isCorrect) correct += 1
    }

    companion object {
        const val QUESTION_COUNT = 12
        /**
         * With 12 questions, needed = ceil(10.2) = 11. The 1e-9 slack keeps floating error from
         * raising an exact product by one answer.
         */
        const val PASS_RATIO = 0.85
    }
}

package com.lorvinor.wordmate.domain

/**
 * The shape a prompt is shown in.
 */
enum class Prompt {
    Intro,
    ChooseMeaning,
    ChooseWord,
    Recall;

    /**
     * Rating ignores the prompt shape; any wrong answer rates Again.
     */
    companion object {
        /** Rating for an answer by correctness. */
        fun rating(correct: Boolean): Rating = if (correct) Rating.Good else Rating.Again
    }
}

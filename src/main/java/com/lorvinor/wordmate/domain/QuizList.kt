/*
 * Holds incoming quizzes and quiz results in one serializable value; either list defaults to empty
 * when absent.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.Serializable

@Serializable
data class QuizList(
    val incoming: List<IncomingQuiz> = emptyList(),
    val results: List<QuizResult> = emptyList(),
)

/*
 * Serializable quiz result holding two integer counts and a list of integers.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.Serializable

@Serializable
data class QuizOutcome(
    val score: Int,
    val total: Int,
    val correct: List<Int>
)

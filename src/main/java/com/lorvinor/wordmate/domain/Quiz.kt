/*
 * Holds a serializable quiz, made of an id and its list of questions.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.Serializable

@Serializable
data class Quiz(
    val id: String,
    val questions: List<QuizQuestion>,
)

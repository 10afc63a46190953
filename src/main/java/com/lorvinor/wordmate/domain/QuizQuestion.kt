/*
 * Serializable quiz question with its text and answer options.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * termId is encoded under the key term_id, and a missing pronunciation decodes to null.
 */
@Serializable
data class QuizQuestion(
    @SerialName("term_id")
    val termId: String,
    val text: String,
    val pronunciation: String? = null,
    val options: List<String>
)

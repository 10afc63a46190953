package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The ID is read from the JSON key term_id, and a missing pronunciation or meaning decodes as
 * null.
 */
@Serializable
data class QuizDraftQuestion(
    @SerialName("term_id") val termId: String,
    val text: String,
    val pronunciation: String? = null,
    val answer: String,
    val meaning: String? = null,
) {
    // Falls back to the answer when no meaning is given.
    val gloss: String get() = meaning ?: answer
}

package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys pair_id, to_name and can_reroll are snake_case; canRemove has no backing field, so it is
 * never serialized.
 */
@Serializable
data class QuizDraft(
    val id: String,
    @SerialName("pair_id") val pairId: String,
    @SerialName("to_name") val toName: String,
    @SerialName("can_reroll") val canReroll: Boolean,
    val questions: List<QuizDraftQuestion>,
) {
    /** Whether a question can be removed without going below [MIN_QUESTIONS]. */
    val canRemove: Boolean get() = questions.size > MIN_QUESTIONS

    companion object {
        /** Minimum number of questions a draft must keep. */
        const val MIN_QUESTIONS = 4
    }
}

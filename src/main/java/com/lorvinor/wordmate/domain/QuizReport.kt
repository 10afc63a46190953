/*
 * Holds a quiz result as a score out of a total, plus one record per question, all serializable
 * with kotlinx.serialization.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuizReport(
    val id: String,
    val score: Int,
    val total: Int,
    val questions: List<Item>,
) {
    /**
     * One question's record; the term id is read and written under the key term_id, and fields
     * that default to null may be absent from decoded input.
     */
    @Serializable
    data class Item(
        @SerialName("term_id") val termId: String,
        val text: String,
        val pronunciation: String? = null,
        val answer: String,
        val chosen: String? = null,
        val correct: Boolean,
        val meaning: String? = null,
    )
}

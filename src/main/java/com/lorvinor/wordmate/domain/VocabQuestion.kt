/*
 * A serializable vocabulary question whose options carry term ids; an answer is right when the
 * chosen id matches the question's own termId.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VocabQuestion(
    @SerialName("term_id") val termId: String,
    val text: String,
    val pronunciation: String? = null,
    val options: List<Option> = emptyList(),
) {
    @Serializable
    data class Option(
        @SerialName("term_id") val termId: String,
        val meaning: String,
    )

    /**
     * Pass the chosen Option's termId, not its meaning; the comparison is exact and
     * case-sensitive.
     */
    fun isCorrect(choice: String): Boolean = choice == termId
}

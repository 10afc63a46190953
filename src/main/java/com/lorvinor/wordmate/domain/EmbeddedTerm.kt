package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A term as returned with its glosses embedded. */
@Serializable
data class EmbeddedTerm(
    val id: String,
    val lang: String,
    val text: String,
    val pos: String? = null,
    val pronunciation: String? = null,
    @SerialName("freq_rank") val freqRank: Int? = null,
    val glosses: List<EmbeddedGloss> = emptyList(),
) {
    /**
     * Glosses are left out; Term gets only the scalar fields.
     */
    fun term(): Term = Term(id, lang, text, pos, pronunciation, freqRank)
    /**
     * Carries a null gloss when none exists in explainLang; if several match, the first in list
     * order wins.
     */
    fun lessonWord(explainLang: String): LessonWord =
        LessonWord(term(), gloss(explainLang))

    /** The gloss in the given explanation language, or null if missing. */
    fun gloss(explainLang: String): Gloss? =
        glosses.firstOrNull { it.explainLang == explainLang }
            ?.let { Gloss(it.meanings, it.examples) }

    /**
     * The selected column names must match this class's serial names, such as freq_rank for
     * freqRank.
     */
    companion object {
        // Column selection with the glosses nested in.
        const val LESSON_SELECT =
            "id, lang, text, pos, pronunciation, freq_rank, " +
                "glosses(explain_lang, meanings, examples)"
    }
}

/*
 * Decodes one card row, with its term and the term's glosses nested inside, from a query whose
 * column list is SELECT, then turns it into a WordCard. Instant columns pass through
 * InstantSerializer. card(explainLang) gathers the flat scheduling columns into an FsrsCard and
 * takes the gloss for one explanation language from the embedded term.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A card row with its term embedded; the [SELECT] embed arrives as a nested
 * object under [term].
 */
@Serializable
data class WordCardRow(
    val id: String,
    val note: String? = null,
    @Serializable(with = InstantSerializer::class) @SerialName("created_at") val createdAt: Instant,
    @SerialName("fsrs_state") val fsrsState: Int = 0,
    @Serializable(with = InstantSerializer::class) val due: Instant,
    val stability: Double = 0.0,
    val difficulty: Double = 0.0,
    val reps: Int = 0,
    val lapses: Int = 0,
    @Serializable(with = InstantSerializer::class) @SerialName("last_review") val lastReview: Instant? = null,
    @SerialName("learning_steps") val learningSteps: Int = 0,
    @SerialName("shared_by") val sharedBy: String? = null,
    val term: EmbeddedTerm,
) {
    /** Joins the FSRS row with its gloss in the requested language. */
    fun card(explainLang: String): WordCard = WordCard(
        id = id,
        term = term.term(),
        gloss = term.gloss(explainLang),
        note = note,
        createdAt = createdAt,
        fsrs = FsrsCard(
            state = CardState.of(fsrsState), due = due, stability = stability, difficulty = difficulty,
            reps = reps, lapses = lapses, lastReview = lastReview, learningSteps = learningSteps,
        ),
        sharedBy = sharedBy,
    )

    companion object {
        // Each listed column must match a field's SerialName or property name. Dropping a column
        // leaves a defaulted field at zero or null, but makes decoding fail for id, created_at,
        // due or term, which have no default.
        const val SELECT =
            "id, note, created_at, shared_by, fsrs_state, due, stability, difficulty, reps, lapses, " +
                "last_review, learning_steps, " +
                "term:terms(id, lang, text, pos, pronunciation, freq_rank, glosses(explain_lang, meanings, examples))"
    }
}

/*
 * Deserializes a share row that arrives with its sender profile, its term with glosses and its
 * voice clips embedded, and flattens it into a SharedWord. The SELECT string and the serial names
 * must change together. item takes the gloss for one explain language, uses an empty sender name
 * when the profile is absent, and keeps only the first voice clip.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The join row behind [SharedWord]. */
@Serializable
data class SharedWordRow(
    val id: String,
    @SerialName("from_user") val fromUser: String,
    val message: String? = null,
    @Serializable(with = InstantSerializer::class) @SerialName("created_at") val createdAt: Instant,
    @SerialName("from") val sender: Sender? = null,
    val term: EmbeddedTerm,
    val voices: List<ShareVoice> = emptyList(),
) {
    /** Select form: the sender by its explicit FK. */
    companion object {
        const val SELECT =
            "id, from_user, message, created_at, " +
                "from:profiles!pair_shares_from_user_fkey(display_name), " +
                "term:terms(id, lang, text, pos, pronunciation, glosses(explain_lang, meanings, examples)), " +
                "voices:voice_clips(id, pair_id, duration_ms)"
    }

    /** Maps this row to a [SharedWord], with the gloss in [explainLang]. */
    fun item(explainLang: String): SharedWord = SharedWord(
        id = id,
        fromId = fromUser,
        fromName = sender?.displayName.orEmpty(),
        message = message,
        term = term.term(),
        gloss = term.gloss(explainLang),
        createdAt = createdAt,
        voice = voices.firstOrNull(),
    )
}

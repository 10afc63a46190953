/*
 * Describes one voice recording sent within a pair about a single term, read from snake_case
 * serialized fields, with optional reply audio and verdict, and rebuilds a Term from the flattened
 * term fields.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaulted or nullable fields may be missing from the input; createdAt goes through
 * InstantSerializer.
 */
@Serializable
data class VoiceInboxItem(
    val id: String,
    @SerialName("pair_id")
    val pairId: String,
    @SerialName("from_user")
    val fromUser: String,
    @SerialName("from_name")
    val fromName: String = "",
    @SerialName("to_name")
    val toName: String = "",
    val path: String,
    @SerialName("duration_ms")
    val durationMs: Int,
    val message: String? = null,
    val verdict: VoiceVerdict? = null,
    @Serializable(with = InstantSerializer::class)
    @SerialName("created_at")
    val createdAt: Instant,
    @SerialName("term_id")
    val termId: String,
    @SerialName("term_lang")
    val termLang: String,
    @SerialName("term_text")
    val termText: String,
    val pronunciation: String? = null,
    val meanings: List<String>? = null,
    @SerialName("reply_path")
    val replyPath: String? = null,
    @SerialName("reply_duration_ms")
    val replyDurationMs: Int? = null,
) {
    /**
     * A new Term is built on every read, with null as the fourth argument.
     */
    val term: Term
        get() = Term(termId, termLang, termText, null, pronunciation)

    // True when the item was sent by [me].
    fun isResult(me: String): Boolean = fromUser == me
}

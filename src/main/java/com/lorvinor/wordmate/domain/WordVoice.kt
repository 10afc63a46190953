package com.lorvinor.wordmate.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A voice clip pinned to a word.
 */
@Serializable
data class WordVoice(
    val id: String,
    val kind: VoiceKind,
    @SerialName("from_user") val fromUser: String,
    @SerialName("partner_name") val partnerName: String = "",
    val path: String,
    @SerialName("duration_ms") val durationMs: Int,
    val verdict: VoiceVerdict? = null,
    @SerialName("created_at") @Serializable(with = InstantSerializer::class) val createdAt: Instant,
)

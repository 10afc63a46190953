package com.lorvinor.wordmate.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A quiz received from a partner.
 */
@Serializable
data class IncomingQuiz(
    val id: String,
    @SerialName("pair_id") val pairId: String,
    @SerialName("from_name") val fromName: String,
    @Serializable(with = InstantSerializer::class)
    @SerialName("created_at") val createdAt: Instant,
    @Serializable(with = InstantSerializer::class)
    @SerialName("expires_at") val expiresAt: Instant,
    @SerialName("question_count") val questionCount: Int
)

/*
 * Serializable record of one finished quiz attempt, holding its score out of a total.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three keys are snake_case in JSON, and completedAt is encoded through InstantSerializer.
 */
@Serializable
data class QuizResult(
    val id: String,
    @SerialName("pair_id") val pairId: String,
    @SerialName("to_name") val toName: String,
    val score: Int,
    val total: Int,
    @Serializable(with = InstantSerializer::class)
    @SerialName("completed_at") val completedAt: Instant,
)

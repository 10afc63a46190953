package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pair row including the joined `pair_settings` rows.
 */
@Serializable
data class PairRow(
    val id: String,
    @SerialName("user_a") val userA: String,
    @SerialName("user_b") val userB: String,
    val type: PairType,
    val status: String,
    @SerialName("streak_current") val streakCurrent: Int = 0,
    @SerialName("streak_best") val streakBest: Int = 0,
    @SerialName("pair_settings") val settings: List<PairSettingsRow> = emptyList(),
) {
    /** Returns the partner id given my user id. */
    fun partnerId(me: String): String = if (userA.equals(me, ignoreCase = true)) userB else userA

    companion object {
        /** The select string that also joins the pair_settings rows. */
        const val SELECT = "id, user_a, user_b, type, status, streak_current, streak_best, " +
            "created_at, pair_settings(user_id, share_level, notify_level)"
    }
}

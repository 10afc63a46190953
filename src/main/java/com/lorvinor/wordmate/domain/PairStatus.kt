/*
 * Decodes a pair's daily status from snake_case JSON keys, then derives the partner's capped
 * progress fraction and a shared mood from both done flags.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairStatus(
    @SerialName("pair_id") val pairId: String,
    @SerialName("partner_id") val partnerId: String,
    @SerialName("partner_today_count") val partnerTodayCount: Int,
    @SerialName("partner_goal") val partnerGoal: Int,
    @SerialName("partner_done") val partnerDone: Boolean,
    @SerialName("me_done") val meDone: Boolean,
    @SerialName("partner_freezes") val partnerFreezes: Int,
    val streak: Int,
    @SerialName("streak_best") val streakBest: Int,
    @SerialName("partner_last7") val partnerLast7: List<PairDay> = emptyList(),
) {
    /**
     * A zero goal yields 1.0 rather than dividing by zero; otherwise the ratio is capped, so 15 of
     * 10 gives 1.0 and 3 of 10 gives 0.3.
     */
    val partnerProgress: Double
        get() = if (partnerGoal == 0) 1.0 else minOf(1.0, partnerTodayCount.toDouble() / partnerGoal)

    enum class Mood { BothDone, WaitingForMe, WaitingForPartner, NeitherYet }

    val mood: Mood
        get() = when {
            // Checked first, so the later branches see exactly one side done.
            meDone && partnerDone -> Mood.BothDone
            partnerDone -> Mood.WaitingForMe
            meDone -> Mood.WaitingForPartner
            else -> Mood.NeitherYet
        }
}

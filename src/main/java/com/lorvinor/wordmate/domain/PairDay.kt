package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One day of a pair's history.
 *
 * [status] is optional and stays null when it is not present in the payload.
 */
@Serializable
data class PairDay(
    val date: String,
    val reviews: Int,
    @SerialName("goal_met") val goalMet: Boolean,
    val status: String? = null,
)

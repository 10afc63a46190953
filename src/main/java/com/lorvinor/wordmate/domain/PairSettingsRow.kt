/*
 * Holds one user's share and notify levels, serialized with snake_case keys.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding fails unless all three keys are present.
 */
@Serializable
data class PairSettingsRow(
    @SerialName("user_id") val userId: String,
    @SerialName("share_level") val shareLevel: ShareLevel,
    @SerialName("notify_level") val notifyLevel: NotifyLevel
)

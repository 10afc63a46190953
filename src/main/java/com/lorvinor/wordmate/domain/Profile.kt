/*
 * Holds a user's stored profile settings for JSON serialization under snake_case keys, and derives
 * onboarding status from whether an onboarding timestamp is present.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only nativeLang and onboardedAt have defaults, so only they may be absent from decoded input.
 */
@Serializable
data class Profile(
    val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("native_lang") val nativeLang: String? = null,
    @SerialName("ui_lang") val uiLang: String,
    val timezone: String,
    @SerialName("daily_goal") val dailyGoal: Int,
    @SerialName("reminder_time") val reminderTime: String,
    @SerialName("freezes_left") val freezesLeft: Int,
    @SerialName("onboarded_at") val onboardedAt: String? = null,
) {
    /**
     * Any non-null timestamp counts as onboarded; its content is not checked.
     */
    val isOnboarded: Boolean get() = onboardedAt != null
}

package com.lorvinor.wordmate.domain

/**
 * Partial profile update; a null field means "leave unchanged".
 */
data class ProfileUpdate(
    val displayName: String? = null,
    val uiLang: String? = null,
    val timezone: String? = null,
    val dailyGoal: Int? = null,
    val reminderTime: String? = null,
) {
    val isEmpty: Boolean
        get() = displayName == null && uiLang == null && timezone == null &&
            dailyGoal == null && reminderTime == null

    companion object {
        /** Only the device fields that differ from [profile]; returns null when nothing differs. */
        fun deviceSync(profile: Profile, timezone: String, uiLang: String): ProfileUpdate? {
            // Only uiLang and timezone are compared; the other fields stay null, so they are left
            // unchanged.
            val u = ProfileUpdate(
                uiLang = uiLang.takeIf { it != profile.uiLang },
                timezone = timezone.takeIf { it != profile.timezone },
            )
            // Gives null instead of an all-null update, so callers can skip sending a no-op.
            return u.takeUnless { it.isEmpty }
        }
    }
}

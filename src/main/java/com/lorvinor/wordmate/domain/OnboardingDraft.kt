package com.lorvinor.wordmate.domain

/**
 * In-progress answers for the onboarding chain.
 *
 * Everything beyond the name and the two languages has a valid default. [displayName] is
 * raw; validation trims it.
 */
data class OnboardingDraft(
    val displayName: String = "",
    val nativeLang: String? = null,
    val targetLang: String? = null,
    val level: LearningLevel = LearningLevel.Beginner,
    val dailyGoal: Int = 10,
    val topicId: String? = null,
) {
    /** The name with surrounding whitespace removed. */
    val trimmedName: String get() = displayName.trim()

    fun isValid(step: OnboardingStep): Boolean = when (step) {
        // A name of only spaces trims to empty and fails; up to 40 characters after trimming
        // passes.
        OnboardingStep.Name -> trimmedName.isNotEmpty() && trimmedName.length <= MAX_NAME_LENGTH
        OnboardingStep.NativeLanguage -> nativeLang != null
        // Learning one's own native language is rejected.
        OnboardingStep.TargetLanguage -> targetLang != null && targetLang != nativeLang
        OnboardingStep.DailyGoal -> dailyGoal in GOAL_RANGE
        // A null topic is allowed, and the draft holds nothing for notifications, so both always
        // pass.
        OnboardingStep.Topic, OnboardingStep.Notifications -> true
    }

    /** Ready to submit — every step valid. */
    val isComplete: Boolean get() = OnboardingStep.entries.all(::isValid)

    companion object {
        /** Longest accepted trimmed name. */
        const val MAX_NAME_LENGTH = 40

        /** Accepted daily goals, and the step between them. */
        val GOAL_RANGE = 5..50
        const val GOAL_STEP = 5

        /** Number of starter words. */
        const val STARTER_WORD_COUNT = 10
    }
}

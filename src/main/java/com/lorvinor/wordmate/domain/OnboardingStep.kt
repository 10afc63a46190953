package com.lorvinor.wordmate.domain

/**
 * The screens of the onboarding chain, in order.
 */
enum class OnboardingStep {
    /**
     * Declaration order is the chain order: [next] and [previous] use ordinals, so reordering
     * changes navigation.
     */
    Name,
    NativeLanguage,
    TargetLanguage,
    DailyGoal,
    Topic,
    Notifications,
    ;

    /** The following step, or null when this is the last. */
    val next: OnboardingStep? get() = entries.getOrNull(ordinal + 1)

    /** The preceding step, or null when this is the first. */
    val previous: OnboardingStep? get() = entries.getOrNull(ordinal - 1)
}

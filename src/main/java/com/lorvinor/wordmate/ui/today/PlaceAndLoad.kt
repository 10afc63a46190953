package com.lorvinor.wordmate.ui.today

import com.lorvinor.wordmate.domain.Profile
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel

internal suspend fun placeAndLoad(
    lessons: LessonsViewModel,
    study: StudyViewModel,
    profile: Profile,
    onPlaced: () -> Unit,
) {
    // Places the learner at the first level, then loads study content.
    lessons.applyPlacement(0)
    // Falls back to "en" when the profile has no native language.
    study.load(profile.nativeLang ?: "en")
    // Reached only if placement and load both return without throwing.
    onPlaced()
}

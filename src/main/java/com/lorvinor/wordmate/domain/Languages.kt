package com.lorvinor.wordmate.domain

/** The first active language, if any. */
val List<LearningLanguage>.active: LearningLanguage? get() = firstOrNull { it.isActive }

/**
 * The post-activation list: [lang] becomes the sole active entry at
 * [level]; order is preserved and [lang] is added at the end if it wasn't in
 * the list. Other entries are deactivated, not removed.
 */
fun List<LearningLanguage>.activatingOnly(lang: String, level: LearningLevel): List<LearningLanguage> {
    // Rebuilding every entry clears any earlier active flag while keeping other levels and each
    // placedAt.
    val updated = map {
        LearningLanguage(
            lang = it.lang,
            level = if (it.lang == lang) level else it.level,
            isActive = it.lang == lang,
            placedAt = it.placedAt,
        )
    }
    // An absent lang is appended as a new active entry without passing placedAt.
    return if (updated.any { it.lang == lang }) updated
    else updated + LearningLanguage(lang = lang, level = level, isActive = true)
}

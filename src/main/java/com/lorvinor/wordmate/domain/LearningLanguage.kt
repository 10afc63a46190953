/*
 * Holds one learning language in a serializable form, keeping the level as its raw wire string so
 * that any level value deserializes, while the computed level property turns it back into the
 * enum.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A learning language + level. */
@Serializable
data class LearningLanguage(
    val lang: String,
    @SerialName("level") val levelWire: String = LearningLevel.Beginner.wire,
    @SerialName("is_active") val isActive: Boolean,
    @Serializable(with = InstantSerializer::class)
    @SerialName("placed_at") val placedAt: Instant? = null,
) {
    /**
     * Stores the enum's wire string, so the level read back always equals the level passed in.
     */
    constructor(
        lang: String,
        level: LearningLevel,
        isActive: Boolean,
        placedAt: Instant? = null,
    ) : this(lang, level.wire, isActive, placedAt)

    /** Unknown wire values fall back to [LearningLevel.Beginner]. */
    val level: LearningLevel
        get() = LearningLevel.entries.firstOrNull { it.wire == levelWire }
            ?: LearningLevel.Beginner

    companion object {
        /**
         * Lists the same four keys used as the serial names above.
         */
        const val SELECT = "lang,level,is_active,placed_at"
    }
}

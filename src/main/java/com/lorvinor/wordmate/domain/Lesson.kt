package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One step on the learning path: a fixed set of terms taught together.
 */
@Serializable
data class Lesson(
    val id: String,
    val seq: Int,
    @SerialName("level") val levelWire: String,
    val unit: Int,
    val lesson: Int,
    val known: Boolean = false,
    @SerialName("term_ids") val termIds: List<String> = emptyList(),
    val preview: List<String> = emptyList(),
    @SerialName("min_rank") val minRank: Int? = null,
    @SerialName("max_rank") val maxRank: Int? = null,
) {
    /**
     * A levelWire that matches no entry's wire reads as Beginner instead of failing.
     */
    val level: LearningLevel
        get() = LearningLevel.entries.firstOrNull { it.wire == levelWire } ?: LearningLevel.Beginner

    /** The preview terms joined for display. */
    val title: String get() = preview.joinToString(" · ")
}

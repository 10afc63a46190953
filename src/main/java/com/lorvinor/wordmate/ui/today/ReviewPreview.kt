package com.lorvinor.wordmate.ui.today

import com.lorvinor.wordmate.domain.Rating

/**
 * Defaults give the untouched state; change it through copy(), since every field is read-only.
 */
data class ReviewPreview(
    val revealed: Boolean = false,
    val wrongAnswer: Boolean = false,
    val dragDp: Float = 0f,
    // Rating being committed, or null when none is.
    val committing: Rating? = null,
)

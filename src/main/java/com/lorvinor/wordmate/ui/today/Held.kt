package com.lorvinor.wordmate.ui.today

import com.lorvinor.wordmate.domain.PendingCard
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.domain.ReviewSession

/**
 * A pending rating kept together with the session as it was before it.
 */
internal class Held(
    val before: ReviewSession,
    val review: PendingReview,
    val card: PendingCard,
    val word: String,
    val rating: Rating,
)

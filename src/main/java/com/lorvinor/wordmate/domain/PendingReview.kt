package com.lorvinor.wordmate.domain

import java.time.Instant
import java.util.UUID

/** A review log entry awaiting upload. */
data class PendingReview(
    val id: String = UUID.randomUUID().toString(),
    val userWordId: String,
    val rating: Rating,
    /** Absolute instant the review happened. */
    val reviewedAt: Instant,
    /** Calendar day the review belongs to. */
    val localDate: String,
    val durationMs: Int,
)

package com.lorvinor.wordmate.domain

import java.time.Duration
import java.time.Instant

/** Picks which cards enter a study session and in what order. */
object SessionPlanner {

    /**
     * Learning cards due within the learn-ahead window come first, by due time. Due `review`
     * cards follow, most overdue first and at most [MAX_DUE], interleaved with new cards (oldest
     * first). New cards fill what remains of `dailyGoal` after `reviewedToday` and the learning
     * and review cards.
     */
    fun plan(cards: List<WordCard>, now: Instant, dailyGoal: Int, reviewedToday: Int): List<WordCard> {
        val cutoff = now.plusSeconds(ReviewSession.LEARN_AHEAD_SECONDS)
        val learning = cards.filter { it.fsrs.isLearning && !it.fsrs.due.isAfter(cutoff) }.sortedBy { it.fsrs.due }
        val reviews = cards
            .filter { it.fsrs.state == CardState.Review && !it.fsrs.due.isAfter(now) }
            .sortedByDescending { overdueness(it.fsrs, now) }
            .take(MAX_DUE)
        // Never below zero. For example, goal 30, 10 reviewed today, 4 learning and 12 reviews
        // leave room for 4 new cards.
        val newLimit = maxOf(0, dailyGoal - reviewedToday - learning.size - reviews.size)
        val fresh = cards.filter { it.isNew }.sortedBy { it.createdAt }.take(newLimit)
        return learning + interleave(reviews, fresh)
    }

    /** Spreads [fresh] evenly among [reviews]: a new card is taken whenever the share of new
     *  cards placed so far has not yet reached their share of the whole. */
    internal fun interleave(
        reviews: List<WordCard>,
        fresh: List<WordCard>,
    ): List<WordCard> {
        val total = reviews.size + fresh.size
        val out = ArrayList<WordCard>(total)
        var f = 0
        var r = 0
        while (out.size < total) {
            // At f = 0 the test passes, so a new card always comes first. For example, 4 reviews
            // and 2 new cards give new, review, review, new, review, review.
            if (f < fresh.size && (r == reviews.size || f * total <= out.size * fresh.size)) {
                out.add(fresh[f++])
            } else {
                out.add(reviews[r++])
            }
        }
        return out
    }

    /** Overdueness relative to stability: days since the last review (or due date), divided by stability. */
    internal fun overdueness(card: FsrsCard, now: Instant): Double {
        // Fractional days; a card never reviewed is measured from its due date.
        val lastDays = Duration.between(card.lastReview ?: card.due, now).toMillis() / 86_400_000.0
        // The floor avoids dividing by zero stability.
        return lastDays / maxOf(card.stability, 0.001)
    }

    /** Most review cards taken into one session. */
    const val MAX_DUE = 200
}

package com.lorvinor.wordmate.domain

/**
 * The study player's write path: push queued reviews and newly added cards.
 *
 * [sync] returns a set of ids reported back by the server.
 */
interface StudyService {
    /**
     * The returned set holds ids the server reported back for this push.
     */
    suspend fun sync(reviews: List<PendingReview>, cards: List<PendingCard>): Set<String>

    suspend fun reviewsCount(localDate: String): Int
}

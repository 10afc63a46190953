/*
 * Stands in for StudyService: sync reports every submitted review id as synced and ignores cards,
 * and reviewsCount returns 3 for any date.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.PendingCard
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.StudyService

/** Preview/demo study data. */
object PreviewStudyService : StudyService {
    override suspend fun sync(reviews: List<PendingReview>, cards: List<PendingCard>): Set<String> =
        reviews.map { it.id }.toSet() // pretend everything synced

    override suspend fun reviewsCount(localDate: String): Int = 3
}

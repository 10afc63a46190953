package com.lorvinor.wordmate.domain

import kotlinx.coroutines.flow.Flow

/**
 * The contract every screen codes against.
 */
interface PairsService {
    /** My active pairs, joined with partner profiles. */
    suspend fun fetchPairs(me: String): List<PairSummary>

    /** Status entries of my pairs. */
    suspend fun fetchStatus(): List<PairStatus>

    /** Generate an invite for a new pair of [type]. */
    suspend fun createInvite(type: PairType): Invite

    /** Look up what an invite [code] points to before accepting it. */
    suspend fun previewInvite(code: String): InvitePreview

    /** Accept an invite code as the signed-in user. */
    suspend fun acceptInvite(code: String)

    /** Update my per-pair share + notification levels; a null level stays as it is. */
    suspend fun updateSettings(pairId: String, share: ShareLevel?, notify: NotifyLevel?)

    /** Leave a pairing. */
    suspend fun leavePair(id: String)

    /** Stream that emits whenever pair activity changes. */
    fun activityChanges(): Flow<Unit>
}

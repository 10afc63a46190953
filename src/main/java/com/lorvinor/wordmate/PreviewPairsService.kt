/*
 * Supplies fixed data for two pairs, Lan and Tom, behind PairsService. fetchPairs and fetchStatus
 * describe the same two pairs with matching ids and counts. Invites come back with a fixed code,
 * and the setters do nothing. activityChanges never emits, so no screen is told to reload.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.Invite
import com.lorvinor.wordmate.domain.InvitePreview
import com.lorvinor.wordmate.domain.LanguageRow
import com.lorvinor.wordmate.domain.NotifyLevel
import com.lorvinor.wordmate.domain.PairDay
import com.lorvinor.wordmate.domain.PairStatus
import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.domain.PairsService
import com.lorvinor.wordmate.domain.PartnerProfile
import com.lorvinor.wordmate.domain.ShareLevel

import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** Preview/demo pairs data. */
object PreviewPairsService : PairsService {
    /**
     * Not private, unlike tom, so code outside this object can reach it.
     */
    val lan = PartnerProfile("lan", "Lan", "vi", "Asia/Ho_Chi_Minh",
        listOf(LanguageRow("ko", isActive = true)))
    private val tom = PartnerProfile("tom", "Tom", "en", "Europe/London",
        listOf(LanguageRow("vi", isActive = true)))

    override suspend fun fetchPairs(me: String): List<PairSummary> = listOf(
        PairSummary("pair-lan", PairType.Couple, lan, 12, 20, ShareLevel.Detail, NotifyLevel.All, ShareLevel.Detail),
        PairSummary("pair-tom", PairType.Friend, tom, 3, 9, ShareLevel.Summary, NotifyLevel.Important, ShareLevel.Summary),
    )

    /**
     * The result is rebuilt on each call but never changes.
     */
    override suspend fun fetchStatus(): List<PairStatus> {
        // A day meets the goal at 10 or more reviews; the third day is always marked frozen.
        fun week(scores: List<Int>) = scores.mapIndexed { i, s ->
            PairDay(
                date = "2026-09-${24 + i}",
                reviews = s,
                goalMet = s >= 10,
                status = if (i == 2) "frozen" else null,
            )
        }
        // Both pairs share the same week of days
        val days = week(listOf(12, 10, 0, 15, 11, 10, 12))
        // Every day except the frozen one (0 reviews) reaches 10. The values 12, 20 and 3, 9 repeat
        // those in fetchPairs.
        return listOf(
            PairStatus("pair-lan", "lan", 12, 10, true, false, 1, 12, 20,
                days),
            PairStatus("pair-tom", "tom", 4, 10, false, false, 2, 3, 9,
                days),
        )
    }

    override fun activityChanges(): Flow<Unit> = emptyFlow()

    /**
     * The type is ignored; every invite has the same code and expires 172800 seconds (two days)
     * after now.
     */
    override suspend fun createInvite(type: PairType): Invite =
        Invite("K7PX3M", Instant.now().plusSeconds(2 * 24 * 3600))

    /**
     * Only the code is echoed; the inviter and languages are fixed.
     */
    override suspend fun previewInvite(code: String): InvitePreview =
        InvitePreview(code, PairType.Couple, "Lan", "vi", "ko")

    override suspend fun acceptInvite(code: String) {}

    override suspend fun leavePair(id: String) {}

    /**
     * Null settings, like any others, have no effect.
     */
    override suspend fun updateSettings(pairId: String, share: ShareLevel?, notify: NotifyLevel?) {}
}

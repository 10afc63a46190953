/*
 * Tests SupabasePairsService: invites, pair listings, daily status with streaks, each member's own
 * settings, leaving a pair, and realtime activity. Each test creates its own people through person
 * and links them with an invite or the pair helper. It then reads results from both sides, so one
 * shared pair is checked from each member's view. Refusals are checked by their reason codes
 * through expectError.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.InvitePreview
import com.lorvinor.wordmate.domain.NotifyLevel
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.domain.ShareLevel
import io.github.jan.supabase.realtime.realtime
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SupabasePairsServiceTest {
    @Test
    fun anInviteIsPreviewedAndAcceptedOnce() = runBlocking {
        val lan = person("Lan")
        val tom = person("Tom", native = "en", target = "vi")
        val invite = lan.pairs.createInvite(PairType.Couple)
        // Codes are six characters drawn from uppercase letters and digits 2 to 9, and they expire
        // in the future.
        assertTrue(invite.code.matches(Regex("[A-Z2-9]{6}")) && invite.expiresAt > Instant.now())
        // The inviter cannot preview their own invite, and an unknown code gives invite_not_found.
        expectError("own_invite") { lan.pairs.previewInvite(invite.code) }
        expectError("invite_not_found") { tom.pairs.previewInvite("ZZZZZZ") }
        // The preview shows the inviter's name and languages: native vi, target en.
        assertEquals(InvitePreview(invite.code, PairType.Couple, "Lan", "vi", "en"), tom.pairs.previewInvite(invite.code))
        tom.pairs.acceptInvite(invite.code)
        // An invite that has already been accepted is refused to a third person.
        expectError("invite_used") { person("Mai").pairs.acceptInvite(invite.code) }

        val mine = lan.pairs.fetchPairs(lan.id).single()
        // Lan's pair lists Tom with target vi and native en, and both sides see the same pair id.
        assertEquals(listOf<Any?>(PairType.Couple, tom.id, "Tom", "vi", "en"), listOf(mine.type, mine.partner.id, mine.partner.displayName, mine.partner.targetLang, mine.partner.nativeLang))
        assertEquals(mine.id, tom.pairs.fetchPairs(tom.id).single().id)
        // One couple each; friends may add more pairs, but not twice with the same person.
        expectError("too_many_pairs") { lan.pairs.createInvite(PairType.Couple) }
        // Tom cannot accept a friend invite from Lan because the two are already paired.
        expectError("already_paired") { tom.pairs.acceptInvite(lan.pairs.createInvite(PairType.Friend).code) }
    }

    @Test
    fun statusShowsThePartnersDayAndTheStreak() = runBlocking {
        val lan = person("Lan")
        val tom = person("Tom", native = "en", target = "vi")
        pair(lan, tom)
        // Derives yesterday from the shared today string, so both days follow the same calendar.
        val yesterday = LocalDate.parse(today).minusDays(1).toString()
        lan.review(5, day = yesterday)
        tom.review(5, day = yesterday)
        tom.review(5)
        // Yesterday both members reviewed 5, which gives a streak of 1. Today only Tom has 5
        // against a goal of 5, so the partner is done and Lan is not.
        val before = lan.pairs.fetchStatus().single()
        assertEquals(listOf<Any?>(tom.id, 5, 5, true, false, 1, 1), listOf(before.partnerId, before.partnerTodayCount, before.partnerGoal, before.partnerDone, before.meDone, before.streak, before.streakBest))
        assertEquals(2, before.partnerFreezes)
        // partnerLast7 covers seven days ending today, and its last two days show 5 reviews each.
        assertEquals(listOf(yesterday to 5, today to 5), before.partnerLast7.takeLast(2).map { it.date to it.reviews })
        assertEquals(7, before.partnerLast7.size)

        // Once Lan also reaches her goal today, both members are done and the streak and best rise
        // to 2. The pair listing shows the same streak.
        lan.review(5)
        val after = lan.pairs.fetchStatus().single()
        assertEquals(listOf(true, true, 2, 2), listOf(after.meDone, after.partnerDone, after.streak, after.streakBest))
        assertEquals(2, lan.pairs.fetchPairs(lan.id).single().streak)
    }

    @Test
    fun eachPartnerKeepsTheirOwnSettings() = runBlocking {
        val lan = person("Lan")
        val tom = person("Tom", native = "en", target = "vi")
        val pairId = pair(lan, tom)
        // A null argument leaves that setting alone: Lan sets only her share level, and Tom only
        // his notify level.
        lan.pairs.updateSettings(pairId, ShareLevel.Detail, null)
        tom.pairs.updateSettings(pairId, null, NotifyLevel.Off)
        val mine = lan.pairs.fetchPairs(lan.id).single()
        // Lan keeps the default notify level All and sees Tom's share level still at Summary;
        // Tom's view mirrors hers.
        assertEquals(listOf<Any>(ShareLevel.Detail, NotifyLevel.All, ShareLevel.Summary), listOf(mine.myShareLevel, mine.myNotifyLevel, mine.partnerShareLevel))
        val his = tom.pairs.fetchPairs(tom.id).single()
        assertEquals(listOf<Any>(ShareLevel.Summary, NotifyLevel.Off, ShareLevel.Detail), listOf(his.myShareLevel, his.myNotifyLevel, his.partnerShareLevel))
        // A person outside the pair cannot change its settings.
        expectError("pair_not_found") { person("Mai").pairs.updateSettings(pairId, ShareLevel.Detail, null) }
    }

    @Test
    fun leavingEndsThePairForBoth() = runBlocking {
        val lan = person("Lan")
        val tom = person("Tom", native = "en", target = "vi")
        val pairId = pair(lan, tom)
        // One member leaving removes the pair from both members' listings and status, and leaving
        // again gives pair_not_found.
        tom.pairs.leavePair(pairId)
        assertTrue(lan.pairs.fetchPairs(lan.id).isEmpty())
        assertTrue(tom.pairs.fetchStatus().isEmpty())
        expectError("pair_not_found") { lan.pairs.leavePair(pairId) }
    }

    @Test
    fun partnersHearOfEachOthersActivityOnly() = runBlocking {
        val lan = person("Lan")
        val tom = person("Tom", native = "en", target = "vi")
        pair(lan, tom)
        val stranger = person("Mai")
        // A stranger's review does not reach Lan within one second, while Tom's review does.
        assertFalse(changeAfter(lan.client, lan.pairs.activityChanges(), waitMillis = 1_000) { stranger.review(1) })
        assertTrue(changeAfter(lan.client, lan.pairs.activityChanges()) { tom.review(1) })
        // Each watcher's channel goes once its collector stops.
        withTimeout(5_000) { while (lan.client.realtime.subscriptions.isNotEmpty()) delay(20) }
    }
}

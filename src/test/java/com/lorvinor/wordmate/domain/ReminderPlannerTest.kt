/*
 * Checks when the daily reminder next fires in a given time zone, and which partners a reminder
 * set on the phone itself names.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReminderPlannerTest {
    /**
     * Ho Chi Minh City is UTC+7, so local days start at 17:00 UTC.
     */
    private val zone = ZoneId.of("Asia/Ho_Chi_Minh")
    private fun at(local: String): Instant = LocalDateTime.parse(local).atZone(zone).toInstant()
    private fun next(now: Instant, time: String, goalMet: Boolean = false) = ReminderPlanner.nextFire(now, time, goalMet, zone)

    @Test
    fun reminderFiresTodayUntilItsTimeHasComeOrTheGoalIsMet() {
        // A time with seconds is accepted.
        assertEquals(at("2026-03-10T20:00"), next(at("2026-03-10T08:00"), "20:00:00"))
        // At exactly 20:00 the reminder moves to the next day, so a fire time must lie strictly
        // after now.
        assertEquals(at("2026-03-11T20:00"), next(at("2026-03-10T20:00"), "20:00"))
        // Once the goal is met, today is skipped.
        assertEquals(at("2026-03-11T20:00"), next(at("2026-03-10T08:00"), "20:00", goalMet = true))
        assertEquals(at("2026-03-11T07:30"), next(at("2026-03-10T23:00"), "07:30"))
        // "Today" is the day in the given zone: 20:00 UTC is already 03:00 the next day there.
        assertEquals(at("2026-03-11T20:00"), next(Instant.parse("2026-03-10T20:00:00Z"), "20:00"))
        // An hour of 24 and a bare "7" are rejected with null.
        assertNull(next(T0, "24:00"))
        assertNull(next(T0, "7"))
    }

    @Test
    fun localRemindersNameLiveStreakPartnersUnlessPushCoversThem() {
        // The streak is passed for both of the summary's streak fields.
        fun pair(id: String, name: String, streak: Int, notify: NotifyLevel) = PairSummary(
            id, PairType.Friend, PartnerProfile(id, name), streak, streak, ShareLevel.Summary, notify, ShareLevel.Summary,
        )
        // Lan has a live streak and notify All, Tom has no streak, and Kim has a streak but notify
        // Off.
        val pairs = listOf(pair("p1", "Lan", 3, NotifyLevel.All), pair("p2", "Tom", 0, NotifyLevel.Important), pair("p3", "Kim", 5, NotifyLevel.Off))
        // With no overrides, only Lan has both a live streak and notifications on.
        assertEquals(listOf("Lan"), ReminderPlanner.localReminderPartners(pairs, emptyMap(), pushActive = false))
        // The map overrides streaks by pair id: p1 becomes 0, which drops Lan, and p2 becomes 2,
        // which adds Tom.
        assertEquals(listOf("Tom"), ReminderPlanner.localReminderPartners(pairs, mapOf("p1" to 0, "p2" to 2), pushActive = false))
        // With push active, the list that holds Lan's All pair gives null.
        assertNull(ReminderPlanner.localReminderPartners(pairs, emptyMap(), pushActive = true))
        // Without Lan, push active gives an empty list rather than null.
        assertEquals(emptyList<String>(), ReminderPlanner.localReminderPartners(pairs.drop(1), emptyMap(), pushActive = true))
    }
}

package com.lorvinor.wordmate.domain

import java.time.Instant
import java.time.ZoneId

// Decides when and for whom reminders fire.
object ReminderPlanner {

    // The next fire time. If today's time has already passed or today's goal is met, tomorrow.
    fun nextFire(
        now: Instant,
        reminderTime: String,
        goalMetToday: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? {
        // Non-numeric parts are dropped and seconds ignored, so "07:30:00" parses as 7:30.
        val parts = reminderTime.split(":").mapNotNull { it.toIntOrNull() }
        if (parts.size < 2 || parts[0] !in 0..23 || parts[1] !in 0..59) return null
        val today = now.atZone(zone).toLocalDate()
            .atTime(parts[0], parts[1]).atZone(zone)
        // A reminder time equal to now also moves to tomorrow, e.g. 07:30 at 07:30.
        val scheduled = if (goalMetToday || !today.toInstant().isAfter(now)) {
            today.plusDays(1)
        } else {
            today
        }
        return scheduled.toInstant()
    }

    // Local reminder targets: names of partners whose streak is alive and whose notifications
    // are not off. Null when push is active and there are targets.
    fun localReminderPartners(
        pairs: List<PairSummary>,
        liveStreaks: Map<String, Int>,
        pushActive: Boolean,
    ): List<String>? {
        val names = pairs.filter { pair ->
            val streak = liveStreaks[pair.id] ?: pair.streak
            streak > 0 && pair.myNotifyLevel != NotifyLevel.Off
        }.map { it.partner.displayName }
        // Push suppresses local reminders only when someone qualifies; an empty list is otherwise
        // returned.
        if (pushActive && names.isNotEmpty()) return null
        return names
    }
}

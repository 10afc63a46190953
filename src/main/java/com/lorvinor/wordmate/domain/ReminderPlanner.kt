package com.lorvinor.wordmate.domain

import java.time.Instant
import java.time.ZoneId

// 리마인더 판단 로직.
object ReminderPlanner {

    // 다음 발화 시각. 오늘 시간이 이미 지났거나 오늘분을 달성했으면 내일로.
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

    // 로컬 리마인더 대상 = 스트릭이 살아있고 알림이 꺼져 있지 않은 파트너 이름들.
    // 푸시가 활성이고 대상이 있으면 null.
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

package com.lorvinor.wordmate.domain

import java.time.Instant
import java.time.ZoneId

/** Pure helpers for "the user's day" as a calendar date string (`YYYY-MM-DD`). */
object LocalDay {
    /** The calendar day `YYYY-MM-DD` of an instant in [zone] (the system zone by default). */
    fun of(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        at.atZone(zone).toLocalDate().toString()
}

package com.lorvinor.wordmate.domain

import java.time.Duration
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Buckets and rounds a gap between reviews into a unit for display.
 * Sub-day gaps round to the nearest minute; day+ gaps round to
 * the nearest whole day first, then widen to month/year only once the count is
 * 31+ / 365+.
 */
object IntervalLabel {
    enum class Unit { Minute, Day, Month, Year }

    fun of(interval: Duration): Pair<Int, Unit> =
        if (interval.seconds < 86_400) {
            // Gaps under 30 seconds still show as 1 minute, never 0.
            max(1, (interval.seconds / 60.0).roundToInt()) to Unit.Minute
        } else {
            of((interval.seconds / 86_400.0).roundToInt())
        }

    fun of(days: Int): Pair<Int, Unit> = when {
        days < 31 -> max(days, 1) to Unit.Day
        // Divides by 30, so 31 days gives 1 month and 364 gives 12; 365 switches to years.
        days < 365 -> (days / 30.0).roundToInt() to Unit.Month
        else -> (days / 365.0).roundToInt() to Unit.Year
    }
}

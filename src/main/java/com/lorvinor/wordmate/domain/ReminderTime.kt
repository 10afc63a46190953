package com.lorvinor.wordmate.domain

// Reminder time choices, in 30-minute steps, formatted "HH:MM".
object ReminderTime {
    /**
     * Gives 48 half-hour slots: i=15 gives "07:30", and the last is "23:30".
     */
    val slots: List<String> = (0 until 48).map { i ->
        "%02d:%02d".format(i / 2, (i % 2) * 30)
    }

    // "07:30:00" → "07:30"
    fun slot(postgres: String): String = postgres.take(5)
}

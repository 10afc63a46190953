package com.lorvinor.wordmate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Where a reminder alarm lands; shows the reminder, falling back to the default texts.
 */
class ReminderReceiver : BroadcastReceiver() {
    /**
     * Each extra falls back on its own: an alarm may set the title, the body, both or neither.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(LocalReminders.EXTRA_TITLE)
            ?: context.getString(R.string.reminder_title)
        val body = intent.getStringExtra(LocalReminders.EXTRA_BODY)
            ?: context.getString(R.string.reminder_body)
        LocalReminders.show(context, title, body)
    }
}

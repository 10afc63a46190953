/*
 * Keeps at most one reminder alarm pending and posts the reminder notification. refresh and cancel
 * build their PendingIntent from the same request code and receiver class, so a refresh replaces
 * the earlier alarm and cancel finds it. The EXTRA_ keys name where refresh stores the title and
 * body.
 */
package com.lorvinor.wordmate

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lorvinor.wordmate.domain.ReminderPlanner
import java.time.Instant

/**
 * Client-side reminder scheduling. On each refresh the next fire time is
 * computed by [ReminderPlanner] and set as an inexact alarm with a 10-minute
 * window. Streak-at-risk copy replaces the default reminder text when partner
 * names are given.
 */
object LocalReminders {

    private const val CHANNEL = "reminders"
    private const val REQUEST = 1
    private const val NOTIFICATION_ID = 1
    /**
     * Ten minutes in milliseconds: the alarm may fire anywhere in this span after the planned
     * time.
     */
    private const val WINDOW_MS = 600000L
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"

    fun refresh(
        context: Context,
        reminderTime: String,
        goalMetToday: Boolean,
        partnerNames: List<String>,
        now: Instant = Instant.now(),
    ) {
        // Without an alarm service, the refresh returns quietly and leaves any earlier alarm in
        // place.
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // A null fire time means nothing is scheduled, so a reminder set earlier is cancelled.
        val next = ReminderPlanner.nextFire(
            now,
            reminderTime,
            goalMetToday,
        ) ?: return cancel(context)

        // Partner names are joined with commas; for example, two names become "A, B" in the
        // streak-risk body.
        val (title, body) = if (partnerNames.isEmpty()) {
            context.getString(R.string.reminder_title) to context.getString(R.string.reminder_body)
        } else {
            context.getString(R.string.notif_streak_risk_title) to
                context.getString(R.string.notif_streak_risk_body, partnerNames.joinToString(", "))
        }

        // Extras don't count toward intent matching. FLAG_UPDATE_CURRENT therefore writes the new
        // title and body into an existing matching PendingIntent.
        val pending = PendingIntent.getBroadcast(
            context,
            REQUEST,
            Intent(context, ReminderReceiver::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Clears the earlier alarm first, so only the newest fire time stays pending.
        alarms.cancel(pending)
        alarms.setWindow(
            AlarmManager.RTC_WAKEUP,
            next.toEpochMilli(),
            WINDOW_MS,
            pending,
        )
    }

    fun cancel(context: Context) {
        // FLAG_NO_CREATE yields null when nothing matches, so cancelling with no alarm set does
        // nothing.
        val pending = PendingIntent.getBroadcast(
            context,
            REQUEST,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        )
        pending?.let { context.getSystemService(AlarmManager::class.java)?.cancel(it) }
    }

    /**
     * Below API 33 there is no runtime permission for posting, so posting counts as allowed.
     */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    internal fun show(context: Context, title: String, body: String) {
        if (!canNotify(context)) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Runs on each post. Creating a channel that already exists only refreshes its name from
        // the current locale.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL, context.getString(R.string.settings_reminder), NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_bubbles)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            // A fixed ID means a new reminder replaces one still showing instead of stacking.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Permission revoked between the check and the post.
        }
    }
}

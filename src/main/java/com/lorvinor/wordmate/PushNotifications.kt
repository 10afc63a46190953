package com.lorvinor.wordmate

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.lorvinor.wordmate.ui.AppTab

/**
 * Shows a push as a system notification: just a title and a body. The text is localised by
 * the phone: the message carries localizable keys, and we resolve them against this app's own
 * `strings.xml` at this app's locale.
 */
object PushNotifications {
    /** Notification channels can't change importance once created, so the channel got a new
     *  ID and the old one is deleted. */
    const val CHANNEL = "partner_alerts"
    private const val OLD_CHANNEL = "partners"

    /** The push's `kind`, carried as an extra on the tap intent. */
    const val EXTRA_KIND = "kind"

    /** Whether Firebase is initialised in this build, i.e. whether pushes can arrive at all. */
    fun isConfigured(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    fun createChannel(context: Context) {
        // Returns quietly when the service is unavailable, so neither startup nor a push fails
        // here.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Delete first: createNotificationChannel cannot change importance on an existing id.
        manager.deleteNotificationChannel(OLD_CHANNEL)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.pair_notify),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /**
     * Every push gets a content intent of its own, carrying its `kind`, so a tap opens the app
     * where the nudge leads.
     */
    fun show(context: Context, kind: String?, notification: RemoteMessage.Notification) {
        // Returns before resolving any text when LocalReminders.canNotify says no, so nothing is
        // built for a push that can't be shown.
        if (!LocalReminders.canNotify(context)) return
        val title = localized(context, notification.titleLocalizationKey, notification.titleLocalizationArgs)
            // A push whose title key the app can't resolve is not shown.
            ?: return
        // The body may be null: an unresolvable body key still shows the notification, with the
        // title only.
        val body = localized(context, notification.bodyLocalizationKey, notification.bodyLocalizationArgs)
        // Called on every push so the channel always exists; creating it again with the same ID
        // leaves it as it is.
        createChannel(context)
        // One slot per kind: a newer nudge replaces the older one instead of stacking.
        val id = (kind ?: "push").hashCode()
        // The request code is the same id, and FLAG_UPDATE_CURRENT replaces the extras, so each
        // kind keeps one pending intent carrying its latest kind.
        val open = PendingIntent.getActivity(
            context, id,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_KIND, kind),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val built = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_bubbles)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, built)
        } catch (e: SecurityException) {
            // Notification permission was revoked in the meantime; drop the push.
        }
    }

    /**
     * Looks up a string resource by the key's name. Returns null when the key is null, no string
     * has that name (getIdentifier gives 0), or formatting with the args throws, e.g. fewer args
     * than placeholders.
     */
    private fun localized(context: Context, key: String?, args: Array<String>?): String? {
        if (key == null) return null
        val resId = context.resources.getIdentifier(key, "string", context.packageName)
        if (resId == 0) return null
        return runCatching { context.getString(resId, *(args ?: emptyArray())) }.getOrNull()
    }

    /** Maps a push's kind to the tab it concerns. */
    fun tabFor(kind: String): AppTab? = when (kind) {
        "CHALLENGE_RECEIVED", "WORD_RECEIVED" -> AppTab.Inbox
        "PAIR_JOINED", "PAIR_ENDED" -> AppTab.Pairs
        "STREAK_RISK" -> AppTab.Today
        "CHALLENGE_RESULT" -> AppTab.Inbox
        "PARTNER_DONE" -> AppTab.Pairs
        else -> null
    }
}

package com.lorvinor.wordmate

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

/**
 * Persists whether the notification permission was already asked for. The
 * permission state itself is read from the system, so only the one-time
 * "asked" flag is stored.
 */
object NotificationPrompt {
    private const val PREFS = "notifications"
    private const val ASKED = "permission_asked"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True when we should prompt (API 33+, denied, and not asked before). */
    fun shouldAsk(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !LocalReminders.canNotify(context) &&
            !prefs(context).getBoolean(ASKED, false)

    /**
     * Once set, shouldAsk stays false, so later enabling goes through openSettings.
     */
    fun markAsked(context: Context) {
        // apply() writes asynchronously; the in-memory value is visible at once.
        prefs(context).edit().putBoolean(ASKED, true).apply()
    }

    /** Opens the app’s system notification settings. */
    fun openSettings(context: Context) {
        // NEW_TASK lets this start from a non-Activity context.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

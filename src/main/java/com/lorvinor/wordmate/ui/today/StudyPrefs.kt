/*
 * Persists study UI flags and counters in the private "study" SharedPreferences file, and wraps
 * each one as a Pref holding in-memory state plus a save callback.
 */
package com.lorvinor.wordmate.ui.today

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

/** UI-only study preferences kept in SharedPreferences. */
internal object StudyPrefs {
    const val SWIPE_COUNT = "swipeCount"
    const val ALL_RATINGS = "allRatings"
    const val AUTO_SPEAK = "autoSpeak"
    fun of(context: Context): SharedPreferences =
        context.getSharedPreferences("study", Context.MODE_PRIVATE)
}

@Composable
fun rememberStudyFlag(key: String, default: Boolean): Pref<Boolean> {
    val prefs = StudyPrefs.of(LocalContext.current)
    // Keyed on key alone, so storage is read once per key and a later change of default is
    // ignored; save writes with apply and does not touch state.
    return remember(key) {
        Pref(
            state = mutableStateOf(prefs.getBoolean(key, default)),
            save = { prefs.edit().putBoolean(key, it).apply() },
        )
    }
}

@Composable
fun rememberStudyCount(key: String): Pref<Int> {
    val prefs = StudyPrefs.of(LocalContext.current)
    // A missing key starts at 0.
    return remember(key) {
        Pref(
            state = mutableStateOf(prefs.getInt(key, 0)),
            save = { prefs.edit().putInt(key, it).apply() },
        )
    }
}

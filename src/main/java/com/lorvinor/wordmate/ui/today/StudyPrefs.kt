package com.lorvinor.wordmate.ui.today

import android.content.Context
import android.content.SharedPreferences

/** UI-only study preferences kept in SharedPreferences. */
internal object StudyPrefs {
    const val SWIPE_COUNT = "swipeCount"
    const val ALL_RATINGS = "allRatings"
    const val AUTO_SPEAK = "autoSpeak"
    /**
     * Every key shares the one app-private "study" preferences file.
     */
    fun of(context: Context): SharedPreferences =
        context.getSharedPreferences("study", Context.MODE_PRIVATE)
}

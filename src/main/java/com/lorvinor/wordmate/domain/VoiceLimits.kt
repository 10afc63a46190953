package com.lorvinor.wordmate.domain

/** Clip duration bounds in milliseconds. */
object VoiceLimits {
    /**
     * 500 ms is half a second; 10_000 ms is ten seconds.
     */
    const val MIN_MS = 500
    const val MAX_MS = 10_000
}

package com.lorvinor.wordmate.domain

/**
 * Progress of one lesson.
 */
sealed interface LessonStatus {
    /** Not yet open. */
    data object Locked : LessonStatus

    /** Open to be started. */
    data object Available : LessonStatus

    /**
     * Begun but not finished, with [learned] of [total] words so far; it counts as open but not
     * complete.
     */
    data class Started(val learned: Int, val total: Int) : LessonStatus

    /** Finished by working through it. */
    data object Done : LessonStatus

    /** This lesson's words are all known, so it reads as done. */
    data object Known : LessonStatus

    /** [Done] or [Known]. */
    val isComplete: Boolean get() = this == Done || this == Known

    /** Everything but [Locked]. */
    val isOpen: Boolean get() = this != Locked
}

package com.lorvinor.wordmate.domain

/** A share's optional note. */
object ShareMessage {
    /**
     * The cap applies after trimming. Whitespace-only input gives null.
     */
    const val MAX_LENGTH = 140

    /** null = no note; otherwise trimmed, capped at [MAX_LENGTH]. */
    fun clean(raw: String): String? = raw.trim().takeIf { it.isNotEmpty() }?.take(MAX_LENGTH)
}

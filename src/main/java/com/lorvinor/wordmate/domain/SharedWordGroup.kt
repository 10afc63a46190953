package com.lorvinor.wordmate.domain

import java.time.Instant

/**
 * Shares of one word. [shares] is newest-first; the first share supplies the term
 * and the latest timestamp.
 */
data class SharedWordGroup(val shares: List<SharedWord>) {
    val id get() = term.id
    /**
     * shares[0] throws on an empty list, so a group needs at least one share.
     */
    val term get() = shares[0].term
    /**
     * The newest share carrying a gloss wins; null when no share has one.
     */
    val gloss get() = shares.firstNotNullOfOrNull { it.gloss }
    val latest get() = shares[0].createdAt
    /**
     * Newest first, with repeats.
     */
    val senderIds get() = shares.map { it.fromId }

    /** Distinct names, oldest first. */
    val senderNames get() = shares.reversed().map { it.fromName }.distinct()

    /** Messages in send order (oldest first), keeping who said each one. */
    val messages: List<Pair<String, String>>
        get() = shares.reversed().mapNotNull { share -> share.message?.let { share.fromName to it } }

    /** Voice memos in send order (oldest share first), keeping who recorded each one. */
    val voices: List<Pair<String, ShareVoice>>
        get() = shares.reversed().mapNotNull { share -> share.voice?.let { share.fromName to it } }
}

package com.lorvinor.wordmate.domain

import java.time.Instant

/** A word shared by another user, with the term they sent. */
data class SharedWord(
    val id: String,
    val fromId: String,
    val fromName: String,
    val message: String?,
    val term: Term,
    val gloss: Gloss?,
    val createdAt: Instant,
    /** Attached voice memo, if the sender recorded one. */
    val voice: ShareVoice? = null,
)

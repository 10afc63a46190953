package com.lorvinor.wordmate.domain

import java.time.Instant

// A saved word. `fsrs` is the learning state — see [FsrsCard].
data class WordCard(
    val id: String,
    val term: Term,
    val gloss: Gloss?,            // null allowed
    val note: String?,            // null allowed
    val createdAt: Instant,
    val fsrs: FsrsCard,
    val sharedBy: String? = null,
) {
    // reps is a read-through to fsrs.reps.
    val reps: Int get() = fsrs.reps
    /**
     * Derived from fsrs on each read, so copy(fsrs = ...) updates it with no separate field.
     */
    val isNew: Boolean get() = fsrs.state == CardState.New
}

package com.lorvinor.wordmate.domain

import java.time.Instant

/** The fixed "now" of the domain tests. */
internal val T0: Instant = Instant.parse("2026-03-10T08:00:00Z")

/** A saved word whose term id is "t-[id]"; a New card has no FSRS history. */
internal fun card(
    id: String,
    state: CardState = CardState.New,
    due: Instant = T0,
    text: String = id,
    meaning: String? = "m-$id",
    lang: String = "en",
    stability: Double = if (state == CardState.New) 0.0 else 5.0,
    difficulty: Double = if (state == CardState.New) 0.0 else 5.0,
    lapses: Int = 0,
    lastReview: Instant? = null,
    createdAt: Instant = T0,
    note: String? = null,
    sharedBy: String? = null,
) = WordCard(
    id = id,
    term = Term("t-$id", lang, text),
    gloss = meaning?.let { Gloss(listOf(it)) },
    note = note,
    createdAt = createdAt,
    fsrs = FsrsCard(
        state, due, stability, difficulty,
        reps = if (state == CardState.New) 0 else 3, lapses = lapses, lastReview = lastReview,
    ),
    sharedBy = sharedBy,
)

package com.lorvinor.wordmate.domain

import java.text.Normalizer
import java.time.Instant
import java.util.Locale

/** Hand-tuned "hard word" threshold. */
const val HARD_LAPSES = 2
/**
 * Either threshold alone marks a reviewed card hard: 2 or more lapses, or a difficulty of 7.0 or
 * higher.
 */
const val HARD_DIFFICULTY = 7.0

/** Narrow [this] to the cards belonging to [origin]. */
fun List<WordCard>.from(origin: WordOrigin): List<WordCard> = when (origin) {
    WordOrigin.All -> this
    // Own cards are those with no sharer; a card shared by any partner falls under From instead.
    WordOrigin.Mine -> filter { it.sharedBy == null }
    is WordOrigin.From -> filter { it.sharedBy == origin.partnerId }
}

/** Fold for accent/case-insensitive search: lowercase + strip combining marks, so "pho" matches
 *  "phở" from either side (data or query). `đ` has no canonical decomposition, so there's no
 *  combining mark to strip; map it directly or "do" would never match "đó". */
private fun String.folded(): String = Normalizer.normalize(lowercase(), Normalizer.Form.NFD)
    .replace("\\p{M}+".toRegex(), "")
    .replace('đ', 'd')

/** Case+diacritic-insensitive match over a card's term, meanings, and note. */
fun List<WordCard>.matching(query: String): List<WordCard> {
    // Folded once here, not per card, so the query and every field go through the same folding.
    val q = query.trim().folded()
    // A blank or whitespace-only query returns the same list object, skipping folding on every
    // card.
    if (q.isEmpty()) return this
    return filter { card ->
        card.term.text.folded().contains(q) ||
            card.gloss?.meanings?.any { it.folded().contains(q) } == true ||
            card.note?.folded()?.contains(q) == true
    }
}

/** A reviewed card that has lapsed repeatedly or has a high difficulty. */
val WordCard.isHard: Boolean
    get() = fsrs.reps > 0 && (fsrs.lapses >= HARD_LAPSES || fsrs.difficulty >= HARD_DIFFICULTY)

/**
 * Partition [this] into [WordGroup]s. [WordGroup.Hard] collects every hard card, ordered by most
 * lapses, then highest difficulty; all other groups are ordered by due date ascending. Empty groups
 * are omitted so the UI never renders blank section headers.
 */
fun List<WordCard>.grouped(now: Instant = Instant.now()): List<Pair<WordGroup, List<WordCard>>> {
    val buckets = linkedMapOf<WordGroup, MutableList<WordCard>>()
    for (card in this) buckets.getOrPut(WordGroup.of(card, now)) { mutableListOf() }.add(card)
    // Output follows WordGroup.entries declaration order, not the order in which buckets were
    // first filled.
    return WordGroup.entries.mapNotNull { group ->
        val cards = if (group == WordGroup.Hard) {
            // Hard is rebuilt from the whole list rather than its bucket, so it does not depend on
            // which group WordGroup.of assigns a hard card.
            filter { it.isHard }.sortedWith(
                compareByDescending<WordCard> { it.fsrs.lapses }.thenByDescending { it.fsrs.difficulty },
            )
        } else {
            buckets[group].orEmpty().sortedBy { it.fsrs.due }
        }.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        group to cards
    }
}

/*
 * Checks the list helpers on saved word cards: grouping into sections, text search, and filtering
 * by who shared a card.
 */
package com.lorvinor.wordmate.domain

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class WordsTest {

    @Test
    fun groupedSortsCardsIntoNonEmptySectionsInEnumOrder() {
        // due1 is overdue and has 3 lapses. hard is a future review with difficulty 8. new is a
        // New card with 5 lapses.
        val cards = listOf(
            card("known", CardState.Review, due = T0.plus(Duration.ofDays(3))),
            card("due2", CardState.Review, due = T0),
            card("due1", CardState.Review, due = T0.minus(Duration.ofDays(1)), lapses = 3),
            card("learn", CardState.Learning, due = T0.plusSeconds(600)),
            card("new", due = T0.minus(Duration.ofDays(1)), lapses = 5),
            card("hard", CardState.Review, due = T0.plus(Duration.ofDays(5)), difficulty = 8.0),
        )
        // Within a section, cards are ordered by due time. due1 falls in both Due and Hard, and
        // hard falls in both Hard and Known. new stays only in New despite its lapses. Sections
        // follow enum order.
        assertEquals(
            listOf(
                WordGroup.Due to listOf("due1", "due2"),
                WordGroup.Hard to listOf("due1", "hard"),
                WordGroup.Learning to listOf("learn"),
                WordGroup.New to listOf("new"),
                WordGroup.Known to listOf("known", "hard"),
            ),
            cards.grouped(T0).map { (group, list) -> group to list.map { it.id } },
        )
        // Empty sections are dropped, so a lone new card gives only New.
        assertEquals(listOf(WordGroup.New), listOf(card("n")).grouped(T0).map { it.first })
    }

    @Test
    fun matchingIgnoresCaseAndDiacriticsInTermMeaningsAndNote() {
        val pho = card("1", text = "Phở", meaning = "noodle soup")
        val that = card("2", text = "đó", meaning = "that")
        val noted = card("3", text = "x", meaning = null, note = "Hà Nội trip")
        val all = listOf(pho, that, noted)
        // "pho" matches "Phở" apart from the accent.
        assertEquals(listOf(pho), all.matching("pho"))
        // The query is trimmed, and "DO" matches "đó".
        assertEquals(listOf(that), all.matching(" DO "))
        // The note is searched as well as the term and meanings.
        assertEquals(listOf(noted), all.matching("ha noi"))
        assertEquals(listOf(pho), all.matching("SOUP"))
        // A blank query returns the very same list object.
        assertSame(all, all.matching("  "))
    }

    @Test
    fun originSplitsOwnWordsFromEachPartnersShares() {
        val mine = card("m")
        val lan = card("l", sharedBy = "lan")
        val tom = card("t", sharedBy = "tom")
        val all = listOf(mine, lan, tom)
        assertEquals(all, all.from(WordOrigin.All))
        // Mine keeps only cards with no sharedBy.
        assertEquals(listOf(mine), all.from(WordOrigin.Mine))
        assertEquals(listOf(lan), all.from(WordOrigin.From("lan")))
    }
}

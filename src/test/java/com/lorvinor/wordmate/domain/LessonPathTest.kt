/*
 * Checks how lessons unlock in order of seq, from the cards a user already has, and which lesson
 * is offered next.
 */
package com.lorvinor.wordmate.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LessonPathTest {
    private val learned = FsrsCard(CardState.Review, T0)
    private val learning = FsrsCard(CardState.Learning, T0)
    /**
     * Each lesson's id is "L" plus its seq, and seq also sets the unlock order.
     */
    private fun lesson(seq: Int, vararg termIds: String, known: Boolean = false) =
        Lesson("L$seq", seq, LearningLevel.Elementary.wire, 1, seq, known, termIds.toList())

    @Test
    fun eachLessonOpensOnceThePreviousOneIsComplete() {
        // The lessons are given out of order. L6 is marked as known.
        val path = listOf(
            lesson(3, "e"), lesson(1, "a", "b"), lesson(2, "c", "d"),
            lesson(4, "f"), lesson(5, "g"), lesson(6, "h", known = true),
        )
        // L1 and L3 have all of their words in Review. L2 has one word still in Learning and one
        // not saved.
        val cards = mapOf("a" to learned, "b" to learned, "c" to learning, "e" to learned)
        // L3 is Done on its own cards although L2 is not. L4 opens because L3 is complete. L5
        // stays Locked, and L6 is Known from its flag.
        assertEquals(
            mapOf(
                "L1" to LessonStatus.Done, "L2" to LessonStatus.Started(0, 2), "L3" to LessonStatus.Done,
                "L4" to LessonStatus.Available, "L5" to LessonStatus.Locked, "L6" to LessonStatus.Known,
            ),
            LessonPath.statuses(path, cards),
        )
        // The next lesson is L2, the earliest open lesson that is not complete.
        assertEquals("L2", LessonPath.next(path, cards)?.id)
    }

    @Test
    fun aPathThatDoesNotStartAtSeqOneIsLocked() {
        val path = listOf(lesson(101, "x"), lesson(102, "y"))
        // With a first seq of 101 and no cards, nothing is open.
        assertEquals(listOf(LessonStatus.Locked, LessonStatus.Locked), path.map { LessonPath.statuses(path, emptyMap())[it.id] })
        assertNull(LessonPath.next(path, emptyMap()))
        // Once x is learned, L102 opens and is the next lesson.
        assertEquals("L102", LessonPath.next(path, mapOf("x" to learned))?.id)
    }
}

package com.lorvinor.wordmate.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LessonPathTest {
    private val learned = FsrsCard(CardState.Review, T0)
    private val learning = FsrsCard(CardState.Learning, T0)
    private fun lesson(seq: Int, vararg termIds: String, known: Boolean = false) =
        Lesson("L$seq", seq, LearningLevel.Elementary.wire, 1, seq, known, termIds.toList())

    @Test
    fun eachLessonOpensOnceThePreviousOneIsComplete() {
        // seq runs on across levels, so this level's path starts at 26.
        val path = listOf(
            lesson(28, "e"), lesson(26, "a", "b"), lesson(27, "c", "d"),
            lesson(29, "f"), lesson(30, "g"), lesson(31, "h", known = true),
        )
        val cards = mapOf("a" to learned, "b" to learned, "c" to learning, "e" to learned)
        assertEquals(
            mapOf(
                "L26" to LessonStatus.Done, "L27" to LessonStatus.Started(0, 2), "L28" to LessonStatus.Done,
                "L29" to LessonStatus.Available, "L30" to LessonStatus.Locked, "L31" to LessonStatus.Known,
            ),
            LessonPath.statuses(path, cards),
        )
        assertEquals("L27", LessonPath.next(path, cards)?.id)
    }

    @Test
    fun firstLessonOfAHigherLevelIsOpen() {
        val path = listOf(lesson(101, "x"), lesson(102, "y"))
        assertEquals(listOf(LessonStatus.Available, LessonStatus.Locked), path.map { LessonPath.statuses(path, emptyMap())[it.id] })
        assertEquals("L101", LessonPath.next(path, emptyMap())?.id)
        assertNull(LessonPath.next(path, mapOf("x" to learned, "y" to learned)))
    }
}

/*
 * Tests the study and lesson services reached through person. It covers syncing reviews together
 * with new card states, the lesson path for each level, starting lessons, vocabulary quizzes by
 * frequency rank, and marking lessons known by checkpoint or placement. Each test checks what the
 * service returns, then reads the rows it changed back through other calls such as fetchCards and
 * fetchLearningLanguages.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.CardState
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.PendingCard
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.Rating
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupabaseStudyAndLessonsTest {
    @Test
    fun reviewsSyncOnceAndCountForTheDay() = runBlocking {
        val lan = person("Lan")
        val tom = person("Tom")
        lan.words.addWord(term("en", "water"), null)
        val card = lan.words.fetchCards("vi").single()
        val at = Instant.now()
        // The review id is left to its default, so the foreign review below copies it with a new
        // id to count as a different review.
        val review = PendingReview(userWordId = card.id, rating = Rating.Good, reviewedAt = at, localDate = today, durationMs = 1200)
        // The card state as the client computed it: due in three days, stability 3.1, one rep,
        // last reviewed now.
        val next = card.fsrs.copy(state = CardState.Review, due = at.plus(Duration.ofDays(3)), stability = 3.1, difficulty = 5.2, reps = 1, lastReview = at)
        assertEquals(0, lan.study.reviewsCount(today))
        // sync returns the ids the server accepted; here the review and the new card state go in
        // one call.
        assertEquals(setOf(review.id), lan.study.sync(listOf(review), listOf(PendingCard(card.id, next))))
        assertEquals(1, lan.study.reviewsCount(today))
        // A retried upload is accepted again but counted once.
        assertEquals(setOf(review.id), lan.study.sync(listOf(review), emptyList()))
        assertEquals(1, lan.study.reviewsCount(today))
        val stored = lan.words.fetchCards("vi").single().fsrs
        // The stored card matches the one that was sent; stability is compared with a tolerance
        // because it is a double.
        assertEquals(listOf<Any?>(CardState.Review, next.due, 1, at), listOf(stored.state, stored.due, stored.reps, stored.lastReview))
        assertEquals(3.1, stored.stability, 1e-9)
        // Another user's card is neither logged nor changed.
        val foreign = review.copy(id = java.util.UUID.randomUUID().toString())
        // Tom sends a review and a state for Lan's card. No id is accepted, his count stays at 0,
        // and Lan's card keeps reps 1 rather than 9.
        assertEquals(emptySet<String>(), tom.study.sync(listOf(foreign), listOf(PendingCard(card.id, next.copy(reps = 9)))))
        assertEquals(0, tom.study.reviewsCount(today))
        assertEquals(1, lan.words.fetchCards("vi").single().reps)
    }

    @Test
    fun theLessonPathStartsAndItsWordsExplain() = runBlocking {
        val lan = person("Lan")
        val path = lan.lessons.lessonPath(LearningLevel.Beginner)
        // The beginner path has six lessons, three in each of two units.
        assertEquals((1..6).toList(), path.map { it.seq })
        assertEquals(listOf(1, 1, 1, 2, 2, 2), path.map { it.unit })
        val first = path.first()
        assertEquals("know · time · people", first.title)
        // The first lesson covers frequency ranks 45 to 75.
        assertEquals(45 to 75, first.minRank to first.maxRank)
        val words = lan.lessons.words(first.termIds, "vi")
        assertEquals(listOf("biết", "thời gian", "mọi người", "nghĩ", "đến"), words.map { it.sense })
        // Starting a lesson adds its five words as cards and returns that count. Starting it again
        // adds none and returns 0.
        assertEquals(5, lan.lessons.startLesson(first.id))
        assertEquals(0, lan.lessons.startLesson(first.id))
        assertEquals(first.termIds.toSet(), lan.words.fetchCards("vi").map { it.term.id }.toSet())
        // A level's path runs from the first lesson (seq 1) through that level's last one.
        val throughElementary = lan.lessons.lessonPath(LearningLevel.Elementary)
        assertEquals((1..throughElementary.size).toList(), throughElementary.map { it.seq })
        assertEquals(listOf(LearningLevel.Beginner, LearningLevel.Elementary), throughElementary.map { it.level }.distinct())
        // An empty id list returns no words.
        assertTrue(lan.lessons.words(emptyList(), "vi").isEmpty())
    }

    @Test
    fun vocabQuizzesAskWordsOfTheRankBand() = runBlocking {
        val lan = person("Lan")
        // Each question asks a word from ranks 1 to 500 and has four options with distinct
        // meanings, exactly one of them correct.
        val questions = lan.lessons.quiz(1..500, 5)
        assertEquals(5, questions.size)
        for (question in questions) {
            assertEquals(4, question.options.size)
            assertEquals(1, question.options.count { question.isCorrect(it.termId) })
            assertEquals(4, question.options.map { it.meaning }.toSet().size)
        }
        // Looks up each quizzed term's rank to check that it falls inside the requested band.
        val ranks = questions.map { lan.lessons.words(listOf(it.termId), "vi").single().term.freqRank!! }
        assertTrue(ranks.all { it in 1..500 })
        // Asking for twelve questions in the 5001 to 10000 band returns ten, so fewer than asked
        // can come back.
        assertEquals(10, lan.lessons.quiz(5001..10_000, 12).size)
    }

    @Test
    fun checkpointsAndPlacementMarkLessonsKnown() = runBlocking {
        val lan = person("Lan")
        // markKnown(3) marks the first three lessons and returns 3. markKnown(2) then finds them
        // already known and returns 0.
        assertEquals(3, lan.lessons.markKnown(3))
        assertEquals(0, lan.lessons.markKnown(2))
        assertEquals(listOf(true, true, true, false, false, false), lan.lessons.lessonPath(LearningLevel.Beginner).map { it.known })
        assertEquals(null, lan.words.fetchLearningLanguages().single().placedAt)
        // Placement through rank 1000 knows the rest of the beginner path and starts at elementary.
        assertEquals(3, lan.lessons.applyPlacement(1000))
        val language = lan.words.fetchLearningLanguages().single()
        assertNotNull(language.placedAt)
        assertEquals(LearningLevel.Elementary, language.level)
        // Splits the elementary path by level, to check that only the beginner lessons are known.
        val (beginner, elementary) = lan.lessons.lessonPath(LearningLevel.Elementary).partition { it.level == LearningLevel.Beginner }
        assertTrue(beginner.all { it.known } && elementary.none { it.known })
    }
}

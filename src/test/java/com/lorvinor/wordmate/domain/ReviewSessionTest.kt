/*
 * Drives a review session through its queue of cards, checking prompts, what each rating returns,
 * session counts and copies. It also checks the multiple-choice options built from the session's
 * other words, and the rounding of interval labels.
 */
package com.lorvinor.wordmate.domain

import com.lorvinor.wordmate.domain.IntervalLabel.Unit as U
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReviewSessionTest {

    @Test
    fun newWordIsIntroducedThenAskedTwoCardsLater() {
        // Only a is New. The other three are Review cards.
        val s = ReviewSession(listOf(card("a"), card("b", CardState.Review), card("c", CardState.Review), card("d", CardState.Review)))
        assertEquals(Prompt.Intro, s.prompt)
        // Introducing a moves on to b and places a back in the queue two cards later.
        s.introduce(T0)
        assertEquals("b", s.current?.id)
        assertEquals(Prompt.Recall, s.prompt)
        s.rate(Rating.Good, T0, 1000)
        s.rate(Rating.Good, T0, 1000)
        // After two ratings, a returns as a choice of meaning rather than free recall.
        assertEquals("a", s.current?.id)
        assertEquals(Prompt.ChooseMeaning, s.prompt)
    }

    @Test
    fun ratingQueuesTheReviewAndKeepsLearningCardsInTheSession() {
        val s = ReviewSession(listOf(card("a"), card("b", CardState.Review)))
        s.introduce(T0)
        // 18:30 UTC is already the next day in Ho Chi Minh City.
        val late = Instant.parse("2026-03-10T18:30:00Z")
        // rate returns the review to store and a pending entry for the same card. The 9,000,000 ms
        // duration is capped at 3,600,000, one hour.
        val (review, pending) = s.rate(Rating.Good, late, 9_000_000, zone = ZoneId.of("Asia/Ho_Chi_Minh"))!!
        assertEquals("b", review.userWordId)
        // The local date is taken in the given zone: 18:30 UTC is 01:30 the next morning at UTC+7.
        assertEquals("2026-03-11", review.localDate)
        assertEquals(3_600_000, review.durationMs)
        assertEquals("b", pending.userWordId)
        assertEquals(1, s.doneCount)
        // The new word's next step is 10 minutes away, inside the learn-ahead window: it is shown
        // again rather than ending the session, now as a word choice.
        s.rate(Rating.Good, late, 1000)
        assertEquals("a", s.current?.id)
        assertEquals(Prompt.ChooseWord, s.prompt)
        // Two Agains on a leave it in both missed and learned.
        s.rate(Rating.Again, late, 1000)
        s.rate(Rating.Again, late, 1000)
        assertEquals(listOf("a"), s.missed.map { it.id })
        assertEquals(listOf("a"), s.learned.map { it.id })
        assertEquals(0.5, s.progress, 1e-9)
        // A copy goes on alone.
        val copy = s.copy()
        copy.rate(Rating.Easy, late, 1000)
        assertTrue(copy.isFinished)
        assertEquals("a", s.current?.id)
        assertEquals(1, s.doneCount)
    }

    @Test
    fun emptySessionIsFinishedAtOnce() {
        // With no cards the session is finished, progress is full and rate returns null.
        val s = ReviewSession(emptyList())
        assertTrue(s.isFinished)
        assertEquals(1.0, s.progress, 0.0)
        assertNull(s.rate(Rating.Good, T0, 0))
        // A wrong choice counts as Again.
        assertEquals(Rating.Again, Prompt.rating(false))
    }

    @Test
    fun choicesUseDistinctMeaningsOfOtherWordsInTheSameLanguage() {
        val target = card("x", meaning = "cà phê")
        // "Cà Phê" matches the target apart from case, and e is in another language, so neither is
        // used as a wrong option.
        val pool = listOf(
            target, card("a", meaning = "trà"), card("b", meaning = "Cà Phê"), card("c", meaning = "nước"),
            card("d", meaning = "sữa"), card("e", meaning = "bia", lang = "vi"),
        )
        val c = Choices.make(target, Prompt.ChooseMeaning, pool, Random(1))!!
        assertEquals("cà phê", c.options[c.answer])
        assertEquals(setOf("cà phê", "trà", "nước", "sữa"), c.options.toSet())
        // With take(3) only two usable options are left beside the target, which is too few, so
        // make returns null.
        assertNull(Choices.make(target, Prompt.ChooseMeaning, pool.take(3), Random(1)))
        // Recall prompts get no options.
        assertNull(Choices.make(target, Prompt.Recall, pool))
        // A target without a meaning cannot be asked as a meaning choice.
        assertNull(Choices.make(card("y", meaning = null), Prompt.ChooseMeaning, pool))
        val word = card("w", text = "Café")
        // "cafe" matches "Café" apart from case and accent, so it is left out.
        val words = Choices.make(word, Prompt.ChooseWord, listOf(card("a", text = "cafe"), card("b"), card("c"), card("d")), Random(2))!!
        assertEquals(setOf("Café", "b", "c", "d"), words.options.toSet())
        assertEquals("Café", words.options[words.answer])
    }

    @Test
    fun intervalLabelsRoundIntoTheirUnit() {
        // 20 seconds rounds up to 1 minute.
        assertEquals(1 to U.Minute, IntervalLabel.of(Duration.ofSeconds(20)))
        assertEquals(90 to U.Minute, IntervalLabel.of(Duration.ofMinutes(90)))
        // 36 hours rounds to 2 days.
        assertEquals(2 to U.Day, IntervalLabel.of(Duration.ofHours(36)))
        assertEquals(30 to U.Day, IntervalLabel.of(30))
        // From 31 days labels are in months, up to 12 months at 364 days. 365 days is 1 year.
        assertEquals(1 to U.Month, IntervalLabel.of(31))
        assertEquals(12 to U.Month, IntervalLabel.of(364))
        assertEquals(1 to U.Year, IntervalLabel.of(365))
    }
}

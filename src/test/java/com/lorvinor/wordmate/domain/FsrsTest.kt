/*
 * Checks the FSRS scheduler, which computes the next state, due time, stability and difficulty of
 * a card from a rating. Most cases run with fuzz off so that intervals can be compared exactly. A
 * new card is walked through the learning steps. A fixed Review card, stable for 10 days and due
 * at T0, is checked for ordered intervals and for a lapse into relearning. Further tests show that
 * fuzz is reproducible for the same inputs and that the forgetting curve meets the target
 * retention at one stability.
 */
package com.lorvinor.wordmate.domain

import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FsrsTest {
    /**
     * Without fuzz the same card, time and rating always give the same scheduledDays.
     */
    private val fsrs = Fsrs(enableFuzz = false)
    /**
     * toMinutes truncates, so due times are compared in whole minutes.
     */
    private fun minutesAfter(from: java.time.Instant, card: FsrsCard) = Duration.between(from, card.due).toMinutes()

    /**
     * This card was last reviewed 10 days before T0 with stability 10, so it is reviewed exactly
     * on time.
     */
    private val review = FsrsCard(
        state = CardState.Review, due = T0, stability = 10.0, difficulty = 5.0, reps = 4,
        lastReview = T0.minus(Duration.ofDays(10)), scheduledDays = 10,
    )

    @Test
    fun newCardWalksTheLearningStepsOrGraduatesOnEasy() {
        // The destructuring relies on Rating.entries being declared in the order Again, Hard,
        // Good, Easy.
        val (again, hard, good, easy) = Rating.entries.map { fsrs.next(FsrsCard.new(T0), T0, it) }
        // Steps [1, 10] minutes: Again restarts, Hard takes the midpoint, Good moves to step 1.
        assertEquals(listOf(1L, 6L, 10L), listOf(again, hard, good).map { minutesAfter(T0, it) })
        assertTrue(listOf(again, hard, good).all { it.state == CardState.Learning })
        assertEquals(1, good.learningSteps)
        // Good on a new card starts at the third default weight as its stability.
        assertEquals(Fsrs.DEFAULT_WEIGHTS[2], good.stability, 1e-9)
        // Easy skips the steps: initial stability 8.2956 gives 8 days.
        assertEquals(CardState.Review, easy.state)
        assertEquals(8, easy.scheduledDays)
        // Difficulty rises as the rating falls, from Easy up to Again.
        assertTrue(easy.difficulty < good.difficulty && good.difficulty < hard.difficulty && hard.difficulty < again.difficulty)
    }

    @Test
    fun lastLearningStepGraduatesAndAgainRestartsTheSteps() {
        val step1 = fsrs.next(FsrsCard.new(T0), T0, Rating.Good)
        // 600 seconds is the 10-minute second step, so Good here finishes the steps.
        val later = T0.plusSeconds(600)
        val graduated = fsrs.next(step1, later, Rating.Good)
        assertEquals(CardState.Review, graduated.state)
        assertEquals(0, graduated.learningSteps)
        assertTrue(graduated.scheduledDays >= 1)
        // A same-day Good never lowers stability.
        assertTrue(graduated.stability >= step1.stability)
        val restarted = fsrs.next(step1, later, Rating.Again)
        assertEquals(CardState.Learning, restarted.state)
        assertEquals(0, restarted.learningSteps)
        // Again restarts at the first 1-minute step, counted from the time of the rating.
        assertEquals(1L, minutesAfter(later, restarted))
    }

    @Test
    fun reviewIntervalsAreOrderedAndAgainIsALapseIntoRelearning() {
        val (hard, good, easy) = listOf(Rating.Hard, Rating.Good, Rating.Easy).map { fsrs.next(review, T0, it) }
        // Hard, Good and Easy give strictly growing intervals from the same card.
        assertTrue(hard.scheduledDays < good.scheduledDays && good.scheduledDays < easy.scheduledDays)
        assertTrue(good.stability > review.stability)
        val again = fsrs.next(review, T0, Rating.Again)
        assertEquals(CardState.Relearning, again.state)
        assertEquals(1, again.lapses)
        // The single relearning step is 10 minutes.
        assertEquals(10L, minutesAfter(T0, again))
        assertTrue(again.stability < review.stability && again.difficulty > review.difficulty)
        // Good after the single relearning step returns the card to Review.
        assertEquals(CardState.Review, fsrs.next(again, T0.plusSeconds(600), Rating.Good).state)
    }

    @Test
    fun fuzzIsSeededByTimeAndRepsAndStaysNearTheInterval() {
        // The default instance has fuzz on.
        val fuzzy = Fsrs()
        val plain = fsrs.next(review, T0, Rating.Good).scheduledDays
        // The times differ by a millisecond each. Repeating the same 30 calls must give the same
        // list, so fuzz depends only on its inputs.
        val fuzzed = (0L until 30L).map { fuzzy.next(review, T0.plusMillis(it), Rating.Good).scheduledDays }
        assertEquals(fuzzed, (0L until 30L).map { fuzzy.next(review, T0.plusMillis(it), Rating.Good).scheduledDays })
        assertTrue(fuzzed.toSet().size > 1)
        // Every fuzzed interval stays within 4 days of the plain one and above the card's previous
        // 10 days.
        assertTrue(fuzzed.all { abs(it - plain) <= 4 && it > 10 })
    }

    @Test
    fun retrievabilityAtOneStabilityIsTheTargetRetention() {
        // When the elapsed days equal the stability (7 and 7), retrievability is 0.9.
        assertEquals(0.9, fsrs.forgettingCurve(7.0, 7.0), 1e-6)
        assertTrue(fsrs.forgettingCurve(14.0, 7.0) < 0.9)
    }
}

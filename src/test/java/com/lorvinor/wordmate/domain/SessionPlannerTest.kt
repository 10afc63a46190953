/*
 * Checks how a session is built from saved cards. Learning cards due within the learn-ahead window
 * come first. After them come due reviews interleaved with the oldest new words, which only fill
 * the room left by the daily goal. The number of due reviews in one session is capped.
 */
package com.lorvinor.wordmate.domain

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionPlannerTest {

    @Test
    fun learningComesFirstThenTheMostOverdueReviewsInterleavedWithTheOldestNewWords() {
        // later is a review not yet due, and beyond lies just past the learn-ahead window, so both
        // stay out. n3 is the newest new word.
        val cards = listOf(
            card("r1", CardState.Review, due = T0, stability = 10.0, lastReview = T0.minus(Duration.ofDays(5))),
            card("n1", createdAt = T0.minusSeconds(10)),
            card("l2", CardState.Learning, due = T0.plusSeconds(900)),
            card("r2", CardState.Review, due = T0.minusSeconds(1), stability = 2.0, lastReview = T0.minus(Duration.ofDays(4))),
            card("later", CardState.Review, due = T0.plusSeconds(60)),
            card("n3"),
            card("l1", CardState.Learning, due = T0.minusSeconds(60)),
            card("beyond", CardState.Learning, due = T0.plusSeconds(ReviewSession.LEARN_AHEAD_SECONDS + 1)),
            card("n2", createdAt = T0.minusSeconds(20)),
        )
        // Goal 7, with 1 reviewed, 2 learning and 2 reviews, leaves room for the 2 oldest new words.
        val plan = SessionPlanner.plan(cards, T0, dailyGoal = 7, reviewedToday = 1)
        // l1 and l2 lead in due order. r2 ranks before r1 among the reviews, and n2 (20 s old)
        // comes before n1.
        assertEquals(listOf("l1", "l2", "n2", "r2", "n1", "r1"), plan.map { it.id })
        // A goal already met adds no new words; due cards are still offered.
        assertEquals(listOf("l1", "l2", "r2", "r1"), SessionPlanner.plan(cards, T0, dailyGoal = 3, reviewedToday = 5).map { it.id })
    }

    @Test
    fun dueReviewsAreCappedPerSession() {
        // Each card is due a second earlier than the last, and the plan keeps only MAX_DUE of
        // them.
        val many = (1..SessionPlanner.MAX_DUE + 5).map { card("r$it", CardState.Review, due = T0.minusSeconds(it.toLong())) }
        assertEquals(SessionPlanner.MAX_DUE, SessionPlanner.plan(many, T0, dailyGoal = 10, reviewedToday = 0).size)
    }
}

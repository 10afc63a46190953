package com.lorvinor.wordmate.domain

import kotlin.math.roundToInt
import kotlin.ranges.IntRange

/**
 * Band-by-band levelling test over ascending frequency bands.
 *
 * Each band is probed with [BATCH] words: ≥4 correct passes the band, ≤2 correct fails it,
 * anything in between asks 5 more, and then ≥7 of 10 passes. A passed band is credited as known
 * in full and the test moves on; a failed band ends the test and records its accuracy.
 *
 * Pure logic: feed it answers, read [band] for the next probe and [estimatedWords] for the
 * result.
 */
class PlacementTest {
    /** Index into [BANDS]; ends equal to [BANDS].size when every band was passed. */
    var bandIndex = 0
        private set
    /**
     * Clamped so reading it after every band passed returns the last band instead of throwing.
     */
    val band: IntRange get() = BANDS[minOf(bandIndex, BANDS.lastIndex)]
    var isFinished = false
        private set

    /** Frequency rank credited as known by the passed bands (monotonically non-decreasing). */
    var knownThroughRank = 0
        private set
    private var asked = 0
    private var correct = 0
    private var failedBandAccuracy = 0.0

    fun answer(isCorrect: Boolean) {
        if (isFinished) return
        asked++
        if (isCorrect) correct++
        when (asked) {
            // Exactly 3 of 5 matches neither branch, so probing continues to 10.
            BATCH -> when {
                correct >= 4 -> pass()
                correct <= 2 -> fail()
            }
            // Only reached after an inconclusive first batch, since pass() resets the count and
            // fail() finishes.
            10 -> if (correct >= 7) pass() else fail()
        }
    }

    /** Rough vocabulary size: every passed band credited in full, plus the measured share of the failed band. */
    val estimatedWords: Int get() =
        knownThroughRank +
            (failedBandAccuracy * (if (bandIndex < BANDS.size) BANDS[bandIndex].count() else 0)).roundToInt()

    private fun pass() {
        // Must read band before bandIndex moves on.
        knownThroughRank = band.last
        bandIndex++
        asked = 0
        correct = 0
        if (bandIndex == BANDS.size) isFinished = true
    }

    private fun fail() {
        // asked is 5 or 10 here, never zero.
        failedBandAccuracy = correct.toDouble() / asked
        isFinished = true
    }

    companion object {
        const val BATCH = 5
        val BANDS = listOf(1..500, 501..1000, 1001..2500, 2501..5000, 5001..10000)
    }
}

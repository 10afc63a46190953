/*
 * Checks the placement test, which estimates known vocabulary by frequency bands, and the
 * checkpoint test, which passes at 85 percent only once all its questions have been answered.
 */
package com.lorvinor.wordmate.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlacementCheckpointTest {

    @Test
    fun placementCreditsPassedBandsAndMeasuresTheFailedOne() {
        val t = PlacementTest()
        // Four of five right passes the first band, crediting ranks up to 500. The test then moves
        // to the band 501..1000.
        listOf(true, true, true, true, false).forEach(t::answer)
        assertEquals(500, t.knownThroughRank)
        assertEquals(501..1000, t.band)
        // 3 of 5 is inconclusive: five more are asked, and 7 of 10 passes.
        listOf(true, true, true, false, false, true, true, true, true, false).forEach(t::answer)
        assertEquals(1000, t.knownThroughRank)
        // Two of five right in 1001..2500 fails that band and ends the test.
        listOf(true, true, false, false, false).forEach(t::answer)
        assertTrue(t.isFinished)
        // 2 of 5 known in the failed band 1001..2500 credits 40% of its 1500 words.
        assertEquals(1000 + 600, t.estimatedWords)
        // An answer after the end changes nothing.
        t.answer(true)
        assertEquals(1000, t.knownThroughRank)
    }

    @Test
    fun placementEndsAfterTheLastBand() {
        val t = PlacementTest()
        // All bands are passed, so the estimate is 10000 and the band stays on the last one.
        repeat(PlacementTest.BANDS.size * PlacementTest.BATCH) { t.answer(true) }
        assertTrue(t.isFinished)
        assertEquals(10000, t.estimatedWords)
        assertEquals(5001..10000, t.band)
    }

    @Test
    fun checkpointPassesWithEightyFivePercentOnceFinished() {
        val c = CheckpointTest()
        // The default checkpoint has 12 questions (see asked below). 85% of 12 is 10.2, which
        // rounds up to 11; for 20 questions it is exactly 17.
        assertEquals(11, c.needed)
        repeat(11) { c.answer(true) }
        // Enough answers are right, but the checkpoint has not finished, so it has not passed yet.
        assertFalse(c.passed)
        c.answer(false)
        assertTrue(c.passed)
        // An answer after the twelfth is ignored, and asked stays at 12.
        c.answer(false)
        assertEquals(12, c.asked)
        assertEquals(17, CheckpointTest(20).needed)
        val failed = CheckpointTest()
        // 10 of 12 right is below the 11 needed.
        repeat(12) { failed.answer(it >= 2) }
        assertFalse(failed.passed)
    }
}

/*
 * Computes a card's next scheduling state after a rating. next picks a path by the card's current
 * state, and nextDS/nextState update difficulty and stability. branch, or the Review path in next,
 * then turns that result into a state and a due time. Short steps come from learningStep as minute
 * delays. Longer gaps come from nextInterval, which turns stability into whole days and fuzzes
 * them with a seed taken from the review time and rep count. The derived constants decay, factor
 * and intervalModifier are computed once from the constructor values, and intermediate values are
 * rounded half up to 8 decimals.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant
import kotlin.math.max
import kotlin.math.min

/**
 * FSRS-6 scheduler. [next] is the single entry point.
 *
 * - [Fsrs.dayDiff] counts UTC calendar days between two instants, not
 *   elapsed milliseconds.
 * - [Fsrs.jsRound] rounds half up as Math.floor(x + 0.5).
 * - The fuzz seed is "<now epoch millis>_<reps after this review>".
 */
class Fsrs(
    val weights: List<Double> = DEFAULT_WEIGHTS,
    val requestRetention: Double = 0.9,
    val maximumInterval: Int = 36500,
    val learningSteps: List<Int> = DEFAULT_LEARNING_STEPS,
    val relearningSteps: List<Int> = DEFAULT_RELEARNING_STEPS,
    val enableFuzz: Boolean = true,
) {
    init {
        // The formulas below index weights 0 through 20, so any other length is rejected at
        // construction.
        require(weights.size == 21) { "FSRS-6 needs 21 weights" }
    }

    private val decay: Double = -weights[20]
    /**
     * Chosen so forgettingCurve gives 0.9 when elapsed days equal stability: (1 + factor)^decay =
     * (0.9^(1/decay))^decay = 0.9, up to rounding.
     */
    private val factor: Double = roundTo(Math.exp((1.0 / decay) * Math.log(0.9)) - 1.0, 8)
    /**
     * With requestRetention 0.9 the numerator equals factor, so the modifier is 1 and an interval
     * is roughly the stability in days; a higher retention makes the modifier smaller and the
     * intervals shorter.
     */
    private val intervalModifier: Double = roundTo(
        (Math.pow(requestRetention, 1.0 / decay) - 1.0) / factor,
        8,
    )

    /**
     * Returns a new card and leaves the input unchanged. Every path copies from withReps, so the
     * result always carries reps + 1 and lastReview = now, while lapses change only on a
     * Review-Again.
     */
    fun next(card: FsrsCard, now: Instant, rating: Rating): FsrsCard {
        // New or never-reviewed cards count as 0 elapsed days, which sends nextState down either
        // the initial path or the same-day path.
        val elapsedDays = if (card.state == CardState.New || card.lastReview == null) 0
                          else dayDiff(card.lastReview, now)
        val newReps = card.reps + 1
        val withReps = card.copy(reps = newReps, lastReview = now)
        // Uses reps after this review, so repeating the same now and reps gives the same fuzz. All
        // three candidate intervals below share this seed.
        val fuzzSeed = "${now.toEpochMilli()}_$newReps"

        return when (card.state) {
            CardState.New -> branch(
                lastCard = card,
                afterDS = nextDS(withReps, elapsedDays, rating, retrievability = null),
                rating = rating,
                toState = CardState.Learning,
                elapsedDays = elapsedDays,
                now = now,
                fuzzSeed = fuzzSeed,
            )
            CardState.Learning, CardState.Relearning -> branch(
                lastCard = card,
                afterDS = nextDS(withReps, elapsedDays, rating, retrievability = null),
                rating = rating,
                toState = card.state,
                elapsedDays = elapsedDays,
                now = now,
                fuzzSeed = fuzzSeed,
            )
            CardState.Review -> {
                // Retrievability is computed once from the pre-review stability and reused for
                // whichever rating follows.
                val cur = forgettingCurve(elapsedDays.toDouble(), card.stability)
                val afterDS = nextDS(withReps, elapsedDays, rating, retrievability = cur)
                if (rating == Rating.Again) {
                    val relearn = branch(
                        lastCard = card,
                        afterDS = afterDS,
                        rating = Rating.Again,
                        toState = CardState.Relearning,
                        elapsedDays = elapsedDays,
                        now = now,
                        fuzzSeed = fuzzSeed,
                    )
                    // Every Again on a Review card counts as a lapse.
                    relearn.copy(lapses = relearn.lapses + 1)
                } else {
                    // All three stabilities come from the same pre-review card and the same cur,
                    // so the resulting intervals are comparable and can be ordered.
                    val s = listOf(Rating.Hard, Rating.Good, Rating.Easy)
                        .map { nextDS(withReps, elapsedDays, it, retrievability = cur).stability }
                    val intervals = s.map { nextInterval(it, elapsedDays, fuzzSeed) }
                    var hardInterval = intervals[0]
                    var goodInterval = intervals[1]
                    var easyInterval = intervals[2]
                    // Forces hard <= good < easy; for example, fuzzed intervals 5, 5, 5 become 5,
                    // 6, 7.
                    hardInterval = min(hardInterval, goodInterval)
                    goodInterval = max(goodInterval, hardInterval + 1)
                    easyInterval = max(easyInterval, goodInterval + 1)
                    val rescheduleInterval = when (rating) {
                        Rating.Hard -> hardInterval
                        Rating.Good -> goodInterval
                        Rating.Easy -> easyInterval
                        else -> easyInterval
                    }
                    afterDS.copy(
                        state = CardState.Review,
                        due = now.plusSeconds(rescheduleInterval.toLong() * SECONDS_PER_DAY),
                        scheduledDays = rescheduleInterval,
                        learningSteps = 0,
                    )
                }
            }
        }
    }

    /**
     * At 0 elapsed days this is 1, and it falls as days pass, reaching 0.9 when elapsedDays equals
     * stability.
     */
    fun forgettingCurve(elapsedDays: Double, stability: Double): Double =
        roundTo(Math.pow(1.0 + factor * elapsedDays / stability, decay), 8)

    // --- Internal: state branching and difficulty/stability update ---

    private fun nextDS(
        current: FsrsCard,
        elapsedDays: Int,
        rating: Rating,
        retrievability: Double?,
    ): FsrsCard {
        val (d, s) = nextState(
            d = current.difficulty,
            s = current.stability,
            t = elapsedDays.toDouble(),
            g = rating,
            retrievability = retrievability,
        )
        return current.copy(stability = s, difficulty = d)
    }

    private fun branch(
        lastCard: FsrsCard,
        afterDS: FsrsCard,
        rating: Rating,
        toState: CardState,
        elapsedDays: Int,
        now: Instant,
        fuzzSeed: String,
    ): FsrsCard {
        // Steps are looked up with the pre-review state, so a Review card rated Again uses
        // relearningSteps even though toState is Relearning.
        val stepData = learningStep(lastCard.state, lastCard.learningSteps, rating)
        val delayMinutes = max(0, stepData?.first ?: 0)
        val newLearningSteps = max(0, stepData?.second ?: 0)

        // A delay of 1 to 1439 minutes keeps toState, a delay of a day or more becomes a Review
        // counted in whole days, and no step at all (null or 0) graduates through nextInterval.
        return when {
            delayMinutes in 1..1439 -> afterDS.copy(
                state = toState,
                due = now.plusSeconds(delayMinutes.toLong() * 60),
                scheduledDays = 0,
                learningSteps = newLearningSteps,
            )
            // For example, a 2880-minute step gives scheduledDays 2.
            delayMinutes >= 1440 -> afterDS.copy(
                state = CardState.Review,
                due = now.plusSeconds(delayMinutes.toLong() * 60),
                scheduledDays = delayMinutes / 1440,
                learningSteps = newLearningSteps,
            )
            else -> {
                // Graduation lands here both for Easy and for running past the last step.
                val interval = nextInterval(afterDS.stability, elapsedDays, fuzzSeed)
                afterDS.copy(
                    state = CardState.Review,
                    due = now.plusSeconds(interval.toLong() * SECONDS_PER_DAY),
                    scheduledDays = interval,
                    learningSteps = 0,
                )
            }
        }
    }

    /**
     * Returns a pair of (delay in minutes, next step index), or null when the card should leave
     * the step sequence.
     */
    private fun learningStep(
        state: CardState,
        currentStep: Int,
        rating: Rating,
    ): Pair<Int, Int>? {
        val steps = if (state == CardState.Relearning || state == CardState.Review)
            relearningSteps else learningSteps
        // An empty step list, or a stored index at or past the end of the list, means no step is
        // left.
        if (steps.isEmpty() || currentStep >= steps.size) return null
        if (state == CardState.Review) {
            // Again on a Review card kicks it to Relearning at step 0.
            return if (rating == Rating.Again) steps[max(0, currentStep)] to 0 else null
        }
        return when (rating) {
            Rating.Again -> steps[0] to 0
            Rating.Good -> {
                // With the default learning steps [1, 10], Good at index 0 gives (10, 1), while
                // Good at index 1 runs off the end and returns null.
                val nextStep = max(0, currentStep) + 1
                if (nextStep >= steps.size) null
                else if (steps[nextStep] == 0) null
                else steps[nextStep] to currentStep + 1
            }
            Rating.Hard -> {
                // The defaults [1, 10] give jsRound(5.5) = 6 minutes, and a single step [10] gives
                // 15.
                val minutes = if (steps.size == 1) jsRound(steps[0] * 1.5)
                         else jsRound((steps[0] + steps[1]) / 2.0)
                minutes.toInt() to currentStep
            }
            Rating.Easy -> null
        }
    }

    private fun nextState(
        d: Double,
        s: Double,
        t: Double,
        g: Rating,
        retrievability: Double?,
    ): Pair<Double, Double> {
        val gv = g.value.toDouble()
        var newD = d
        var newS = s
        // Both values at zero mark an unscored card, which matches the FsrsCard defaults.
        val isNew = (d == 0.0 && s == 0.0)
        if (isNew) {
            newD = initDifficulty(gv)
            newD = clamp(newD, 1.0, 10.0)
            // A rating value v selects weights[v - 1], and the result is never below 0.1.
            newS = initStability(g)
        } else {
            if (t == 0.0) {
                // Same-day review: short-term stability path.
                newS = nextShortTermStability(s, gv)
            } else {
                // Fallback for when no retrievability is passed; next passes null for New,
                // Learning and Relearning cards.
                val r = retrievability ?: forgettingCurve(t, s)
                if (g == Rating.Again) {
                    val nextForgetS1 = s / Math.exp(weights[17] * weights[18])
                    val nextForgetS2 = nextForgetStability(d, s, r)
                    // Post-lapse stability stays between S_MIN and the forget-formula result, so
                    // whenever the first candidate exceeds that result, the forget value is used.
                    newS = clamp(roundTo(nextForgetS1, 8), S_MIN, nextForgetS2)
                } else {
                    newS = nextRecallStability(d, s, r, g)
                }
            }
            // Difficulty is updated on every non-initial review, including same-day ones.
            newD = nextDifficulty(d, gv)
        }
        return newD to newS
    }

    // --- Difficulty / stability formulas ---

    private fun initStability(g: Rating): Double =
        max(weights[g.value - 1], 0.1)

    private fun initDifficulty(g: Double): Double {
        // When weights[5] is positive, higher rating values give a lower starting difficulty
        // because the exponential term grows with g.
        val raw = weights[4] - Math.exp((g - 1.0) * weights[5]) + 1.0
        return roundTo(raw, 8)
    }

    private fun nextInterval(s: Double, elapsedDays: Int, fuzzSeed: String): Int {
        // Multiplies s by intervalModifier, rounds half up, then holds the result within [1,
        // maximumInterval] before fuzzing.
        val rounded = jsRound(s * intervalModifier).toInt()
        val newInterval = min(max(1, rounded), maximumInterval)
        return applyFuzz(newInterval, elapsedDays, fuzzSeed)
    }

    private fun applyFuzz(interval: Int, elapsedDays: Int, fuzzSeed: String): Int {
        // Intervals of 1 or 2 days are returned without fuzz.
        if (!enableFuzz || interval < 2.5) return interval
        val i = interval.toDouble()
        var delta = 1.0
        // For an interval of 10: delta = 1 + 0.15*4.5 + 0.1*3 = 1.975, which gives fuzzMin
        // jsRound(8.025) = 8 and fuzzMax jsRound(11.975) = 12.
        for ((start, end, factor) in FUZZ_RANGES) {
            delta += factor * max(min(i, end) - start, 0.0)
        }
        val clampedI = min(i, maximumInterval.toDouble())
        var fuzzMin = max(2.0, jsRound(clampedI - delta))
        val fuzzMax = min(jsRound(clampedI + delta), maximumInterval.toDouble())
        // When the interval exceeds elapsedDays, the fuzzed result is at least elapsedDays + 1; in
        // every case fuzzMin is capped at fuzzMax.
        fuzzMin = min(
            if (clampedI > elapsedDays) max(fuzzMin, elapsedDays + 1.0) else fuzzMin,
            fuzzMax,
        )
        val alea = Alea(fuzzSeed)
        // Scales alea.next() over the fuzzMax - fuzzMin + 1 whole days starting at fuzzMin, then
        // floors the value to a day count.
        return kotlin.math.floor(alea.next() * (fuzzMax - fuzzMin + 1) + fuzzMin).toInt()
    }

    private fun nextDifficulty(d: Double, g: Double): Double {
        // Good (value 3) adds nothing here, and lower and higher values push difficulty in
        // opposite directions. The (10 - d)/9 scale shrinks each change as d nears 10.
        val deltaD = -weights[6] * (g - 3.0)
        val dp = d + roundTo((deltaD * (10.0 - d)) / 9.0, 8)
        // Pulls the result toward the initial difficulty of rating value 4, using weights[7] as
        // the pull, before clamping to [1, 10].
        val newD = meanReversion(initDifficulty(4.0), dp)
        return clamp(newD, 1.0, 10.0)
    }

    private fun meanReversion(initial: Double, current: Double): Double =
        roundTo(weights[7] * initial + (1.0 - weights[7]) * current, 8)

    private fun nextRecallStability(d: Double, s: Double, r: Double, g: Rating): Double {
        val hardPenalty = if (g == Rating.Hard) weights[15] else 1.0
        val easyBonus = if (g == Rating.Easy) weights[16] else 1.0
        // At r = 1 the growth term is exp(0) - 1 = 0, so stability stays at s. Lower
        // retrievability and lower difficulty both raise the gain, and Hard and Easy scale it
        // further.
        val raw = s * (
            1.0 +
            Math.exp(weights[8]) *
            (11.0 - d) *
            Math.pow(s, -weights[9]) *
            (Math.exp((1.0 - r) * weights[10]) - 1.0) *
            hardPenalty *
            easyBonus
        )
        return roundTo(clamp(raw, S_MIN, S_MAX), 8)
    }

    private fun nextForgetStability(d: Double, s: Double, r: Double): Double {
        val raw =
            weights[11] *
            Math.pow(d, -weights[12]) *
            (Math.pow(s + 1.0, weights[13]) - 1.0) *
            Math.exp((1.0 - r) * weights[14])
        return roundTo(clamp(raw, S_MIN, S_MAX), 8)
    }

    private fun nextShortTermStability(s: Double, g: Double): Double {
        val inc = Math.exp(weights[17] * (g - 3.0 + weights[18])) * Math.pow(s, -weights[19])
        // For rating values 2 and above the multiplier is at least 1, so on a same-day review only
        // Again can lower stability.
        val finalInc = if (g >= 2.0) max(inc, 1.0) else inc
        return roundTo(clamp(s * finalInc, S_MIN, S_MAX), 8)
    }

    companion object {
        const val S_MIN = 0.001
        private const val S_MAX = 36500.0
        private const val SECONDS_PER_DAY = 86400L

        /**
         * Computes floor(x + 0.5), so 2.5 rounds to 3 and -2.5 rounds to -2.
         */
        internal fun jsRound(x: Double): Double = kotlin.math.floor(x + 0.5)

        internal fun roundTo(x: Double, decimals: Int): Double {
            val p = Math.pow(10.0, decimals.toDouble())
            return jsRound(x * p) / p
        }

        private fun clamp(x: Double, lo: Double, hi: Double): Double =
            min(max(x, lo), hi)

        /**
         * Number of UTC calendar days between the two instants.
         */
        internal fun dayDiff(from: Instant, to: Instant): Int {
            val a = from.epochSecond
            val b = to.epochSecond
            // floorDiv keeps days before the epoch correct. Seconds 86399 and 86401 fall on days 0
            // and 1, one day apart, although they are only two seconds apart.
            val utcA = Math.floorDiv(a, SECONDS_PER_DAY) * SECONDS_PER_DAY
            val utcB = Math.floorDiv(b, SECONDS_PER_DAY) * SECONDS_PER_DAY
            return ((utcB - utcA) / SECONDS_PER_DAY).toInt()
        }

        /**
         * Each triple is (start, end, share): the fuzz half-width adds 15% of the days between 2.5
         * and 7, 10% of those between 7 and 20, and 5% of those beyond 20.
         */
        private val FUZZ_RANGES: List<Triple<Double, Double, Double>> = listOf(
            Triple(2.5, 7.0, 0.15),
            Triple(7.0, 20.0, 0.1),
            Triple(20.0, Double.POSITIVE_INFINITY, 0.05),
        )

        val DEFAULT_WEIGHTS: List<Double> = listOf(
            0.212, 1.2931, 2.3065, 8.2956, 6.4133, 0.8334,
            3.0194, 0.001, 1.8722, 0.1666, 0.796, 1.4835,
            0.0614, 0.2629, 1.6483, 0.6014, 1.8729, 0.5425,
            0.0912, 0.0658, 0.1542,
        )
        /**
         * Step values are minutes; branch multiplies them by 60 to get seconds.
         */
        val DEFAULT_LEARNING_STEPS: List<Int> = listOf(1, 10)
        val DEFAULT_RELEARNING_STEPS: List<Int> = listOf(10)
    }
}

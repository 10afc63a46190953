package com.lorvinor.wordmate.ui.words

import com.lorvinor.wordmate.ui.shows
import com.lorvinor.wordmate.ui.tap
import com.lorvinor.wordmate.ui.text
import com.lorvinor.wordmate.ui.waitFor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.active
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.ui.lessons.VocabTestScreen
import com.lorvinor.wordmate.vm.VocabTestMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers give a 411 dp wide, 4000 dp tall screen for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class VocabTestScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Created on first use. JUnit builds a new test instance per test, so each test gets a fresh
     * person.
     */
    private val learner by lazy { Learner() }
    /**
     * Counts calls to the screen's close callback, so a test can wait for each exit in turn.
     */
    private var closed = 0

    /** The meaning of every word of the first two levels' lessons, by the word as the test shows it. */
    private val meanings by lazy {
        runBlocking {
            // Beginner and the level after it, taken from the first two entries of LearningLevel,
            // with the lesson path of each.
            val lessons = LearningLevel.entries.take(2).flatMap { learner.me.lessons.lessonPath(it) }
            // Keyed by the word as shown and valued by its sense. sense!! fails if any lesson word
            // lacks one.
            learner.me.lessons.words(lessons.flatMap { it.termIds }, "en").associate { it.word to it.sense!! }
        }
    }

    /** Answers each question (right while [right] says so, else "I don't know") until [end] shows. */
    private fun answerUntil(end: String, right: (Int) -> Boolean) {
        // Questions answered so far. It is passed to right so a test can answer the first N
        // questions correctly and fail the rest.
        var asked = 0
        while (true) {
            // Each pass waits for either the end text or some known word to appear, up to 10
            // seconds.
            compose.waitUntil(10_000) { compose.shows(end) || meanings.keys.any { compose.shows(it) } }
            if (compose.shows(end)) return
            val word = meanings.keys.first { compose.shows(it) }
            // A right answer taps the word's meaning. A wrong one taps the "don't know" string.
            compose.tap(if (right(asked++)) meanings.getValue(word) else text(R.string.test_dont_know))
            // Waiting for the word to leave keeps the next pass from answering the same question
            // twice.
            compose.waitFor(word, gone = true)
        }
    }

    @Test
    fun failedCheckpointMarksNothingAndAPassedOneMarksTheLevelKnown() {
        val beginner = runBlocking { learner.me.lessons.lessonPath(LearningLevel.Beginner) }
        // A checkpoint over the Beginner ranks, tied to the seq of the last Beginner lesson.
        val mode = VocabTestMode.Checkpoint(LearningLevel.Beginner.ranks, beginner.last().seq)
        // Used as a key: bumping it rebuilds VocabTestScreen with fresh state for the second
        // attempt.
        var run by mutableIntStateOf(0)
        compose.setContent {
            WordmateTheme { key(run) { VocabTestScreen(learner.lessons, mode, "vi", { closed++ }) { learner.words.load() } } }
        }
        answerUntil(text(R.string.checkpoint_failed_title)) { false }
        compose.waitFor(text(R.string.checkpoint_failed_body, 0, 12, 11))
        compose.tap(text(R.string.common_done))
        compose.waitUntil(10_000) { closed == 1 }
        // A failed checkpoint leaves every Beginner lesson unmarked.
        assertTrue(runBlocking { learner.me.lessons.lessonPath(LearningLevel.Beginner) }.none { it.known })

        run++
        answerUntil(text(R.string.checkpoint_passed_title)) { true }
        compose.tap(text(R.string.common_done))
        compose.waitUntil(10_000) { closed == 2 }
        // After the passed run, every Beginner lesson is known.
        assertTrue(runBlocking { learner.me.lessons.lessonPath(LearningLevel.Beginner) }.all { it.known })
    }

    @Test
    fun placementTestSavesTheLevelFound() {
        compose.setContent {
            WordmateTheme { VocabTestScreen(learner.lessons, VocabTestMode.Placement, "vi", { closed++ }) { learner.words.load() } }
        }
        // Two bands right, the third not known: 1000 words, the next rank is Elementary.
        answerUntil(text(R.string.placement_result, 1000)) { it < 10 }
        compose.waitFor(text(R.string.placement_result_level, text(R.string.level_elementary)))
        compose.tap(text(R.string.placement_continue))
        compose.waitUntil(10_000) { closed == 1 }
        val active = runBlocking { learner.me.words.fetchLearningLanguages() }.active!!
        assertEquals(LearningLevel.Elementary, active.level)
        assertNotNull(active.placedAt)
        // The view model's active language equals the server's, which shows the completion
        // callback's reload ran.
        assertEquals(active, learner.words.state.value.languages.active)
    }
}

/*
 * Runs the Today tab and its review session against the real screens and view models, backed by a
 * server started for the tests. Each test seeds a person through runBlocking service calls, then
 * calls show, which puts TodayScreen or ReviewScreen into the compose rule. Two Compose state
 * fields, session and shownStudy, decide what is drawn, so a test can swap screens or view models
 * after setContent. The test drives the UI by visible text and then checks both the UI and the
 * server's stored cards and review counts.
 */
package com.lorvinor.wordmate.ui.today

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.lorvinor.wordmate.AppModule
import com.lorvinor.wordmate.TestBackend
import com.lorvinor.wordmate.data.Person
import com.lorvinor.wordmate.data.SupabaseLessonsService
import com.lorvinor.wordmate.data.SupabasePairsService
import com.lorvinor.wordmate.data.SupabaseStudyService
import com.lorvinor.wordmate.data.SupabaseWordsService
import com.lorvinor.wordmate.data.pair
import com.lorvinor.wordmate.data.person
import com.lorvinor.wordmate.domain.CardState
import com.lorvinor.wordmate.domain.FsrsCard
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.LocalDay
import com.lorvinor.wordmate.domain.PendingCard
import com.lorvinor.wordmate.domain.ReviewSession
import com.lorvinor.wordmate.domain.SupabaseConfig
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.vm.FileReviewStoreFactory
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.PairsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel
import io.github.jan.supabase.SupabaseClient
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Today tab and its review session through the real screens and view models, on the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
class TodayTest {
    @get:Rule val compose = createComposeRule()

    /**
     * The Robolectric application context, which FileReviewStoreFactory needs so it can keep
     * queued reviews on the device.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Built as Hilt builds it; [studyClient] carries the uploads (and today's count). */
    private fun study(p: Person, studyClient: SupabaseClient = p.client) =
        StudyViewModel(SupabaseWordsService(p.client), SupabaseStudyService(studyClient), FileReviewStoreFactory(context))
            .also { it.configure(p.id, 10) }

    /** A learner of English from Vietnamese with the first lesson's five words, all new. */
    private fun learner(name: String): Person = person(name, goal = 10).also {
        // startLesson is a suspend call, so it runs blocking here. Starting the first Beginner
        // lesson gives the person that lesson's words as new cards before any screen loads.
        runBlocking { it.lessons.startLesson(it.lessons.lessonPath(LearningLevel.Beginner).first().id) }
    }

    /** Of the five words, one is a review due since yesterday and one a learning card at its last step. */
    private fun Person.dueAndLearning(): List<WordCard> = runBlocking {
        // The cards are fetched before the sync below, so the returned list still carries their
        // old FSRS data. Callers use it only for ids, terms and glosses.
        val cards = words.fetchCards("vi")
        val now = Instant.now()
        // Card 0 becomes a Review card due one day ago, last reviewed four days ago. Card 1
        // becomes a Learning card due 60 seconds ago. Both are due now, which leaves three new
        // cards. That is why the dashboard shows "2 to review" and "3 new".
        study.sync(
            emptyList(),
            listOf(
                PendingCard(cards[0].id, FsrsCard(CardState.Review, now.minusSeconds(86_400), 3.0, 5.0, 2, 0, now.minusSeconds(4 * 86_400), 3)),
                PendingCard(cards[1].id, FsrsCard(CardState.Learning, now.minusSeconds(60), 2.0, 5.0, 1, 0, now.minusSeconds(700), 0, 1)),
            ),
        )
        cards
    }

    /**
     * Compose state, so setting it from ReviewScreen's close callback or from a test lambda swaps
     * ReviewScreen and TodayScreen on the next recomposition.
     */
    private var session by mutableStateOf<ReviewSession?>(null)
    /**
     * Compose state so that assigning a new view model after setContent recomposes the tree and
     * restarts the LaunchedEffect that loads it.
     */
    private var shownStudy by mutableStateOf<StudyViewModel?>(null)

    /** Today, and the review over it while one is open, as RootScreen shows them. */
    private fun show(p: Person, study: StudyViewModel, lessons: LessonsViewModel? = null, onStudyLesson: suspend (Lesson) -> Unit = {}) {
        val pairs = PairsViewModel(SupabasePairsService(p.client)).also { it.configure(p.id) }
        // The !! makes the test fail at once if the person has no profile on the server.
        val profile = runBlocking { p.account.fetchProfile(p.id)!! }
        shownStudy = study
        compose.setContent {
            WordmateTheme {
                val current = shownStudy!!
                // Keyed on the view model, so replacing shownStudy runs load again on the new one.
                // The offline test relies on that second load to upload its queue.
                LaunchedEffect(current) { current.load("vi"); pairs.load() }
                val open = session
                if (open != null) {
                    // Closing the review clears session, which brings TodayScreen back.
                    ReviewScreen(current, open) { session = null }
                } else {
                    // Tapping Start hands the new ReviewSession to this callback, which stores it
                    // in session and so opens ReviewScreen.
                    TodayScreen(current, pairs, profile, {}, {}, {}, { session = it }, lessons, onStudyLesson)
                }
            }
        }
    }

    /**
     * Reads semantics nodes without asserting, so loops can branch on what is on screen. It is
     * true for one match or for many.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * compose.waitUntil throws after 10 seconds if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    /**
     * Scrolls first so the node is laid out before the click. onNodeWithText fails when no node,
     * or more than one node, has this text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The server's review count for the current local day, read through the person's own client.
     */
    private fun today(p: Person) = runBlocking { p.study.reviewsCount(LocalDay.of(Instant.now())) }

    /** Waits until no review waits on the device and the server counts [count] for today. */
    private fun uploaded(p: Person, count: Int) = compose.waitUntil(10_000) {
        // Both conditions must hold at once. An empty local queue alone could pass before the
        // server has counted the uploads.
        compose.onAllNodesWithText("waiting to sync", substring = true).fetchSemanticsNodes().isEmpty() && today(p) == count
    }

    @Test
    fun dashboardCountsDueAndNewWordsAndShowsPartners() {
        val lan = learner("Lan")
        lan.dueAndLearning()
        pair(lan, person("Minh"))
        show(lan, study(lan))
        waitFor("2 to review")
        compose.onNodeWithText("3 new").assertExists()
        compose.onNodeWithText("Hi, Lan").assertExists()
        compose.onNodeWithText("Start").assertExists()
        // "/ 10" is the daily goal of 10 that both person and the view model were given.
        compose.onNodeWithText("/ 10").assertExists()
        waitFor("Minh")
        compose.onNodeWithText("Partners").assertExists()
        compose.onNodeWithContentDescription("Settings").assertExists()
    }

    @Test
    fun reviewSessionRunsEveryPromptToItsSummaryAndUploads() {
        val lan = learner("Lan")
        val cards = lan.dueAndLearning()
        val study = study(lan)
        show(lan, study)
        waitFor("Start")
        click("Start")
        // Each card's meanings are joined with ", ", the form in which the word-choice prompt is
        // expected to show them.
        val meanings = cards.associateWith { it.gloss!!.meanings.joinToString(", ") }
        val seen = mutableSetOf<String>()
        var ratings = 0
        var turns = 0
        while (!shown("Session done")) {
            // The cap of 30 turns makes a session that never reaches its summary fail instead of
            // looping forever.
            assertTrue("the session should end", ++turns < 30)
            when {
                shown("New word") -> {
                    // The first new word is introduced; the others are known already (rated Easy).
                    if (seen.add("intro")) click("Next") else { click("I know it"); ratings++ }
                }
                shown("Choose the meaning") -> {
                    // Missed on purpose, so the summary lists it.
                    seen += "meaning"
                    click("I don't know")
                    waitFor("Not quite")
                    click("Continue")
                    ratings++
                }
                shown("Choose the word") -> {
                    seen += "word"
                    // The right answer is the card whose joined meanings are on screen. Tapping
                    // its term should therefore give "Correct!".
                    val card = cards.first { shown(meanings.getValue(it)) }
                    click(card.term.text)
                    waitFor("Correct!")
                    click("Continue")
                    ratings++
                }
                shown("Show answer") -> {
                    click("Show answer")
                    if (seen.add("recall")) {
                        val word = cards.first { shown(it.term.text) }.term.text
                        // A 500 px swipe to the right over 300 ms rates the card Good by gesture.
                        // Undo then brings back the unanswered card, so this recall card is still
                        // rated only once, by the Good button below.
                        compose.onNodeWithText(word).performTouchInput { swipe(center, center + Offset(500f, 0f), 300) }
                        waitFor("$word · Good")
                        compose.onNodeWithText("Undo").performClick()
                        waitFor("Show answer")
                        click("Show answer")
                    }
                    click("Good")
                    ratings++
                }
            }
            // Lets the next prompt settle before the loop checks the screen again.
            compose.waitForIdle()
        }
        // Proves that the session produced every kind of prompt at least once.
        assertEquals(setOf("intro", "meaning", "word", "recall"), seen)
        // The summary's count has to match every rating the loop made, including the undone
        // swipe's replacement rating.
        compose.onNodeWithText("You made $ratings reviews.").assertExists()
        compose.onNodeWithText("Missed").assertExists()
        compose.onNodeWithText("Retry missed words").assertExists()
        click("Done")
        waitFor("/ 10")
        // Once the summary is closed, the loop's ratings have to reach the server as today's count
        // with nothing left queued.
        uploaded(lan, ratings)
        waitFor("$ratings")
        // A card counts as reviewed when its last review is within the past 600 seconds. All five
        // words must have one.
        val reviewed = runBlocking { lan.words.fetchCards("vi") }.count { it.fsrs.lastReview?.isAfter(Instant.now().minusSeconds(600)) == true }
        assertEquals(5, reviewed)
    }

    @Test
    fun reviewsMadeOfflineWaitInTheQueueAndUploadLater() {
        val lan = learner("Lan")
        // The study server can't be reached: nothing listens on port 1.
        val offline = AppModule.supabaseClient(SupabaseConfig.from("https://127.0.0.1:1", TestBackend.server.key))
        show(lan, study(lan, offline))
        waitFor("Start")
        click("Start")
        waitFor("New word")
        click("I know it")
        compose.onNodeWithContentDescription("Close").performClick()
        // The failed upload stays queued on the device and the screen reports it.
        waitFor("1 reviews waiting to sync")
        waitFor("1")
        // The server has counted nothing, so the "1" shown just before has to come from the local
        // queue.
        assertEquals(0, today(lan))

        // Back online, the next load uploads the queue kept on the device.
        val online = study(lan)
        // Assigned on the UI thread when idle. The LaunchedEffect keyed on shownStudy then loads
        // the new view model, and that load sends the queue.
        compose.runOnIdle { shownStudy = online }
        uploaded(lan, 1)
        waitFor("1")
    }

    @Test
    fun placementSkipLeadsToTheNextLessonWhoseStudyOpensItsReview() {
        // This person has not started a lesson and has no placement yet, so Today offers the
        // placement test.
        val lan = person("Lan", goal = 10)
        val lessons = LessonsViewModel(SupabaseLessonsService(lan.client)).also { it.configure("vi") }
        val study = study(lan)
        show(lan, study, lessons) { lesson ->
            // RootScreen's studyLesson: start the lesson, reload, and review its cards.
            lessons.start(lesson)
            study.load("vi")
            // The lesson's cards are read after reload, so they include the words that
            // lessons.start just added.
            session = ReviewSession(study.state.value.cardsOf(lesson))
        }
        waitFor("Find your level")
        click("Skip, start from the beginning")
        waitFor("Next lesson")
        compose.onNodeWithText("Beginner · Unit 1 · Lesson 1").assertExists()
        // Skipping placement still records a placement time on the active learning language.
        assertTrue(runBlocking { lan.words.fetchLearningLanguages() }.single { it.isActive }.placedAt != null)
        click("Study lesson")
        waitFor("New word")
        // Studying the lesson created the five cards of its first lesson.
        assertEquals(5, runBlocking { lan.words.fetchCards("vi") }.size)
    }
}

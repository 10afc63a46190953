/*
 * Tests the Words tab through WordsScreen, built on real view models that Learner wires to one
 * person's services. The tests cover grouping, search, origin filters, adding words and topics,
 * editing, languages, and lessons. Each test seeds data through the person's services with
 * runBlocking and then calls show. It acts on the screen by visible or resource text and then
 * checks the server through Learner.cards or fetchLearningLanguages. The study and lesson
 * callbacks are recorded in the fields studied and lesson, so tests can assert what the screen
 * handed over.
 */
package com.lorvinor.wordmate.ui.words

import com.lorvinor.wordmate.ui.shows
import com.lorvinor.wordmate.ui.tap
import com.lorvinor.wordmate.ui.text
import com.lorvinor.wordmate.ui.waitFor
import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.data.Person
import com.lorvinor.wordmate.data.pair
import com.lorvinor.wordmate.data.person
import com.lorvinor.wordmate.data.term
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.active
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.ui.lessons.PathContext
import com.lorvinor.wordmate.vm.FileReviewStoreFactory
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel
import com.lorvinor.wordmate.vm.WordsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A learner of Vietnamese who explains in English, with the view models Hilt would build on their client. */
class Learner(val me: Person = person("Mai", native = "en", target = "vi")) {
    /**
     * These view models share one person's services, so changes made by one are visible to the
     * others after a reload.
     */
    val words = WordsViewModel(me.words)
    val lessons = LessonsViewModel(me.lessons)
    /**
     * Configured with the person's id and 10.
     */
    val study = StudyViewModel(me.words, me.study, FileReviewStoreFactory(ApplicationProvider.getApplicationContext()))
        .apply { configure(me.id, 10) }

    /**
     * Reads the cards straight from the server with glosses in "en", independent of any view model
     * state.
     */
    fun cards(): List<WordCard> = runBlocking { me.words.fetchCards("en") }

    /**
     * The topic is looked up by slug among the "vi" topics. single fails unless exactly one topic
     * has that slug.
     */
    fun addTopic(slug: String) = runBlocking { me.words.addTopicWords(me.words.fetchTopics("vi").single { it.slug == slug }.id, 20) }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class WordsScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * The cards the screen asked to study, or null until that happens.
     */
    private var studied: List<WordCard>? = null
    private var lesson: Lesson? = null

    /** The Words tab as RootScreen shows it; studying a lesson starts it and reloads the words. */
    private fun show(learner: Learner, partners: Map<String, String> = emptyMap()) {
        // Words are reloaded only when starting the lesson returns a count above zero. The lesson
        // is recorded either way.
        val path = PathContext(learner.lessons, learner.study, {
            if (learner.lessons.start(it) > 0) learner.words.load()
            lesson = it
        }, {})
        compose.setContent { WordmateTheme { WordsScreen(learner.words, partners, path) { studied = it } } }
    }

    /**
     * Finds the text field that shows the placeholder. onNode fails if more than one field
     * matches.
     */
    private fun type(placeholder: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(value)

    private fun openAdd() = compose.onNodeWithContentDescription(text(R.string.words_add)).performClick()

    @Test
    fun groupsFoldAndShowMoreAndSearchIgnoresAccents() {
        // The eight words the food topic adds.
        val food = listOf("ăn", "nước", "cơm", "bếp", "đói", "ngon", "cay", "phở")
        val learner = Learner().apply { addTopic("food") }
        show(learner)
        // The "show more" button's text is formatted with 2, the number of food words hidden until
        // it is tapped.
        compose.tap(text(R.string.words_show_more, 2))
        compose.waitUntil(10_000) { food.all { compose.shows(it) } }
        // Tapping the group's heading folds it, which hides all eight words. The second tap
        // unfolds it again.
        compose.onNode(isHeading() and hasText(text(R.string.words_group_new))).performClick()
        compose.waitUntil(10_000) { food.none { compose.shows(it) } }
        compose.onNode(isHeading() and hasText(text(R.string.words_group_new))).performClick()
        // Upper-case, unaccented "PHO" should still match "phở" and filter out "cơm".
        type(text(R.string.words_search), "PHO")
        compose.waitFor("cơm", gone = true)
        assertTrue(compose.shows("phở"))
    }

    @Test
    fun originFilterSeparatesMineFromAPartners() {
        val learner = Learner()
        val ben = person("Ben")
        val pairId = pair(ben, learner.me)
        runBlocking {
            learner.me.words.addWord(term("vi", "cơm"), null)
            // Ben sends "nhà" over the pair and the learner accepts it, so the word's origin is
            // Ben.
            learner.me.inbox.respond(ben.inbox.sendWord(pairId, term("vi", "nhà"), null), true)
        }
        // Maps Ben's id to the name the filter chip shows.
        show(learner, mapOf(ben.id to "Ben"))
        compose.waitFor("nhà")
        compose.tap(text(R.string.words_filter_mine))
        compose.waitFor("nhà", gone = true)
        assertTrue(compose.shows("cơm"))
        // Ben's chip shows only the words that came from him.
        compose.tap("Ben")
        compose.waitFor("nhà")
        assertFalse(compose.shows("cơm"))
    }

    @Test
    fun studiesOneGroup() {
        val learner = Learner().apply { addTopic("family") }
        show(learner)
        compose.tap(text(R.string.words_study_group))
        // The group's study button hands over every card the learner has, here the family topic's
        // seven.
        assertEquals(learner.cards().map { it.id }.toSet(), studied!!.map { it.id }.toSet())
        assertEquals(7, studied!!.size)
    }

    @Test
    fun addsATypedWordOnceWithItsNote() {
        val learner = Learner()
        show(learner)
        compose.waitFor(text(R.string.words_empty_title))
        openAdd()
        // Typed without accents. The lookup below resolves it to "nhà", the word that is saved.
        type(text(R.string.add_word_placeholder), "nha")
        compose.onNodeWithContentDescription(text(R.string.add_word_lookup)).performClick()
        // The looked-up sense, shown numbered.
        compose.waitFor("1. house")
        type(text(R.string.add_word_note), "my home")
        compose.tap(text(R.string.add_word_save))
        compose.waitFor(text(R.string.add_word_added))
        assertEquals(listOf("nhà" to "my home"), learner.cards().map { it.term.text to it.note })

        // Looking up the same word again reports it as already added. No save button is offered,
        // and the card count stays at one.
        type(text(R.string.add_word_placeholder), "nhà")
        compose.onNodeWithContentDescription(text(R.string.add_word_lookup)).performClick()
        compose.waitFor(text(R.string.add_word_already))
        assertFalse(compose.shows(text(R.string.add_word_save)))
        assertEquals(1, learner.cards().size)
    }

    @Test
    fun addsATopicsWords() {
        val learner = Learner()
        show(learner)
        openAdd()
        compose.tap(text(R.string.add_mode_topics))
        compose.waitFor("Food")
        // The position of food in the view model's topic list, used to pick the matching Add
        // button. This assumes the screen lists topics in that order.
        val food = learner.words.state.value.topics.indexOfFirst { it.slug == "food" }
        compose.onAllNodesWithText(text(R.string.topic_add))[food].performClick()
        compose.waitFor(text(R.string.topic_added_toast, 8))
        assertEquals(8, learner.cards().size)
        // After adding, that topic's button is disabled.
        compose.onAllNodesWithText(text(R.string.topic_add))[food].assertIsNotEnabled()
    }

    @Test
    fun editsANoteAndDeletesTheWord() {
        val learner = Learner()
        runBlocking { learner.me.words.addWord(term("vi", "cơm"), null) }
        show(learner)
        // Tapping the word opens its detail, which holds the note field and the delete button.
        compose.tap("cơm")
        type(text(R.string.word_note_placeholder), "with fish")
        compose.tap(text(R.string.common_save))
        // The note is checked on the server, not only on screen.
        compose.waitUntil(10_000) { learner.cards().single().note == "with fish" }
        compose.tap(text(R.string.word_delete))
        compose.waitFor(text(R.string.word_delete), gone = true)
        assertTrue(learner.cards().isEmpty())
        compose.waitFor(text(R.string.words_empty_title))
    }

    @Test
    fun addsALanguageWithItsLevelAndSwitchesBack() {
        val learner = Learner()
        show(learner)
        compose.waitFor("Vietnamese")
        compose.onNodeWithContentDescription(text(R.string.languages_add)).performClick()
        compose.tap("Chinese")
        compose.tap(text(R.string.level_elementary))
        compose.tap(text(R.string.onb_finish))
        // Fetches from the server on each call, so every wait sees the latest active language.
        val active = { runBlocking { learner.me.words.fetchLearningLanguages() }.active }
        compose.waitUntil(10_000) { active()?.lang == "zh" }
        assertEquals(LearningLevel.Elementary, active()!!.level)
        compose.tap("Vietnamese")
        compose.waitUntil(10_000) { active()?.lang == "vi" }
    }

    @Test
    fun opensALessonAndStartsIt() {
        val learner = Learner()
        show(learner)
        openAdd()
        compose.tap(text(R.string.add_mode_levels))
        compose.tap(text(R.string.lesson_title, 1))
        compose.waitFor(text(R.string.lesson_heading, text(R.string.level_beginner), 1, 1))
        compose.waitFor("tôi")
        compose.tap(text(R.string.lesson_study))
        compose.waitUntil(10_000) { lesson != null }
        compose.waitFor(text(R.string.lesson_study), gone = true)
        assertEquals(1, lesson!!.lesson)
        // Starting the lesson gave the learner exactly the lesson's terms as cards.
        assertEquals(lesson!!.termIds.toSet(), learner.cards().map { it.term.id }.toSet())
        compose.waitFor("tôi")
    }

    @Test
    fun aHigherLevelOffersItsTestUntilTheLevelBelowIsDoneThenOpensItsFirstLesson() {
        val learner = Learner()
        show(learner)
        openAdd()
        compose.tap(text(R.string.add_mode_levels))
        compose.tap(text(R.string.level_elementary))
        // Elementary offers its checkpoint while Beginner is not yet passed.
        compose.waitFor(text(R.string.checkpoint_level))
        // Beginner passed, as its checkpoint marks it: Elementary's first lesson opens.
        runBlocking { learner.lessons.passCheckpoint(learner.me.lessons.lessonPath(LearningLevel.Beginner).last().seq) }
        compose.waitFor(text(R.string.checkpoint_level), gone = true)
        compose.tap(text(R.string.lesson_title, 1))
        compose.waitFor(text(R.string.lesson_heading, text(R.string.level_elementary), 1, 1))
    }
}

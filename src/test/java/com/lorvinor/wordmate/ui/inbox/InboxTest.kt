/*
 * Exercises the inbox screen through InboxHost and the Partners fixture. Ben, and in one test a
 * third person, fill Ana's inbox through the services before the screen is shown. The tests check
 * that each kind of item is listed, filtering by sender, live arrival over realtime, adding or
 * dismissing a shared word, and taking a quiz through to its score and the sender's report.
 * Switching InboxHost.viewer re-renders the same composition as the other partner.
 */
package com.lorvinor.wordmate.ui.inbox

import com.lorvinor.wordmate.ui.tap
import com.lorvinor.wordmate.ui.text
import com.lorvinor.wordmate.ui.waitFor
import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.data.pair
import com.lorvinor.wordmate.data.person
import com.lorvinor.wordmate.data.term
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.domain.VoiceVerdict
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h4000dp")
class InboxTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun listsEachKindFiltersBySenderAndFollowsPartnersLive() {
        val p = Partners()
        val cy = person("Cy")
        val cyPair = pair(p.ana, cy, PairType.Friend)
        runBlocking {
            // Ben shares a word with a message, and Cy shares one without a message through Cy's
            // own pair with Ana.
            p.ben.inbox.sendWord(p.pairId, term("en", "time"), "for you")
            cy.inbox.sendWord(cyPair, term("en", "know"), null)
            // Ben rates a reading Ana asked about, so Ana gets a voice result. The next line has
            // Ben ask Ana, so Ana also gets a voice check.
            p.ben.voice.react(p.ask(p.ana, term("en", "people")), VoiceVerdict.Good)
            p.ask(p.ben, term("en", "think"))
            // Both partners get ten words of the first English topic before any quiz is drafted.
            for (who in listOf(p.ana, p.ben)) who.words.addTopicWords(who.words.fetchTopics("en").first().id, 10)
            val mine = p.ana.inbox.draftQuiz(p.pairId).id
            // Ana sends a quiz and Ben answers every question with option 0. Ben then sends Ana a
            // quiz of his own, which shows as incoming with 5 questions.
            p.ana.inbox.sendQuiz(mine)
            p.ben.inbox.submitQuiz(mine, listOf(0, 0, 0, 0, 0))
            p.ben.inbox.sendQuiz(p.ben.inbox.draftQuiz(p.pairId).id)
        }
        val model = p.inboxOf(p.ana)
        compose.setContent { InboxHost(model).Show() }
        compose.waitFor(text(R.string.inbox_voice_check, "Ben"))
        compose.waitFor(text(R.string.inbox_voice_result, "Ben"))
        compose.waitFor(text(R.string.quiz_incoming, "Ben", 5))
        compose.waitFor("Ben: ", substring = true)
        compose.waitFor("for you")
        // The badge count is read from the view model's state after all the rows above have
        // appeared.
        assertEquals(5, model.state.value.badgeCount)

        // Tapping Cy's name filters the list to Cy's items, so Ben's "time" leaves and Cy's "know"
        // stays.
        compose.tap("Cy")
        compose.waitFor("time", gone = true)
        compose.waitFor("know")
        compose.tap(text(R.string.filter_all))
        compose.waitFor("time")

        // The wait below makes sure all three realtime channels are subscribed before Ben sends. A
        // row inserted earlier would only arrive through a reload, not through the live feed.
        model.startLive()
        compose.waitUntilIdle {
            p.ana.client.realtime.subscriptions.values.count { it.status.value == RealtimeChannel.Status.SUBSCRIBED } == 3
        }
        runBlocking { p.ben.inbox.sendWord(p.pairId, term("en", "come"), null) }
        // "come" is never loaded by hand, so it can only reach the screen through the live
        // subscription.
        compose.waitFor("come")
    }

    @Test
    fun sharedWordIsAddedOrSkipped() {
        val p = Partners()
        runBlocking { p.ben.inbox.sendWord(p.pairId, term("en", "time"), "hi") }
        val host = InboxHost(p.inboxOf(p.ana))
        compose.setContent { host.Show() }
        compose.waitFor(text(R.string.inbox_sent_you, "Ben"))
        // Adding the only item empties the inbox, fires the host's onAdded callback once, and
        // creates a card for "time".
        compose.tap(text(R.string.inbox_add))
        compose.waitFor(text(R.string.inbox_empty_title))
        assertEquals(1, host.wordsAdded)
        assertTrue(runBlocking { p.ana.words.fetchCards("vi") }.any { it.term.text == "time" })

        // This test has no live subscription, so load() re-fetches to show the second word before
        // it is dismissed.
        runBlocking { p.ben.inbox.sendWord(p.pairId, term("en", "know"), null); host.viewer.load() }
        compose.tap(text(R.string.inbox_dismiss))
        compose.waitFor("know", gone = true)
        // Dismissing removes the share on the server without making a card for it.
        assertTrue(runBlocking { p.ana.inbox.fetchSharedWords(p.ana.id, "vi") }.isEmpty())
        assertFalse(runBlocking { p.ana.words.fetchCards("vi") }.any { it.term.text == "know" })
    }

    @Test
    fun quizIsTakenToItsScoreAndTheSenderSeesTheReport() {
        val p = Partners()
        // The draft is kept so its questions and answers can drive the taps below.
        val draft = runBlocking {
            p.ana.words.addTopicWords(p.ana.words.fetchTopics("en").first().id, 10)
            p.ben.inbox.draftQuiz(p.pairId).also { p.ben.inbox.sendQuiz(it.id) }
        }
        val host = InboxHost(p.inboxOf(p.ana))
        compose.setContent { host.Show() }
        compose.tap(text(R.string.quiz_start))
        // Each question's own answer is tapped, which must give the perfect-score screen.
        for (question in draft.questions) {
            compose.waitFor(question.text)
            compose.tap(question.answer)
        }
        compose.tap(text(R.string.quiz_submit))
        compose.waitFor(text(R.string.quiz_perfect))
        compose.tap(text(R.string.common_done))
        compose.waitFor(text(R.string.inbox_empty_title))

        // InboxHost keys its content on viewer, so assigning Ben's view model rebuilds the screen
        // as Ben's inbox.
        host.viewer = p.inboxOf(p.ben)
        // Ben's report row reads Ana's 5 correct answers out of 5.
        compose.tap("🏆 " + text(R.string.quiz_result_line, "Ana", 5, 5))
        compose.waitFor(text(R.string.quiz_results_title))
        draft.questions.forEach { compose.waitFor(it.text) }
    }
}

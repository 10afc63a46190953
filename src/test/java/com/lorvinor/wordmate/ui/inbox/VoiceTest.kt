/*
 * Tests the voice features with the Microphone shadow standing in for MediaRecorder, so each
 * recording becomes a 1.5 second clip on disk. record and rate drive the recorder and the rating
 * row; the Partners fixture sets up the clips to rate. The tests cover a rating with a spoken
 * reply, consent asked only once, the per-word voices section, stopping VoicePlayer during a
 * fetch, and sending a word from SendWordSheet. Several waits use waitUntilIdle because
 * VoicePlayer.playing and callback counters are not shown by any composable.
 */
package com.lorvinor.wordmate.ui.inbox

import com.lorvinor.wordmate.ui.tap
import com.lorvinor.wordmate.ui.text
import com.lorvinor.wordmate.ui.waitFor
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.data.term
import com.lorvinor.wordmate.domain.VoiceKind
import com.lorvinor.wordmate.domain.VoiceVerdict
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.ui.voice.LocalVoice
import com.lorvinor.wordmate.ui.voice.Recording
import com.lorvinor.wordmate.ui.voice.VoicePlayer
import com.lorvinor.wordmate.ui.voice.WordVoicesSection
import com.lorvinor.wordmate.vm.VoiceSender
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h4000dp", shadows = [Microphone::class])
class VoiceTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Tapping the title starts recording and "■" stops it. The voice_mine label only appears once
     * a clip is held, so later steps never act on an empty take.
     */
    private fun record(title: Int) {
        compose.tap(text(title))
        compose.tap("■")
        compose.waitFor(text(R.string.voice_mine))
    }

    /**
     * The button label is the verdict's emoji, a space and its title. The verdict must be picked
     * before the reply is recorded, and the reply before the rating is sent.
     */
    private fun rate(verdict: VoiceVerdict, title: Int) {
        compose.tap("${verdict.emoji} ${text(title)}")
        record(R.string.voice_reply)
        compose.tap(text(R.string.voice_send_rating))
    }

    @Test
    fun ratingWithAReplyReachesThePartnerWhoDismissesTheResult() {
        val p = Partners()
        // Ben's request for a check puts a voice check in Ana's inbox.
        p.ask(p.ben, term("en", "time"))
        // Consent is given up front, so no consent dialog interrupts this rating.
        val voice = p.voiceOf(p.ana, "Ben").apply { runBlocking { consent() } }
        val host = InboxHost(p.inboxOf(p.ana), voice)
        compose.setContent { host.Show() }
        rate(VoiceVerdict.Good, R.string.voice_verdict_good)
        compose.waitFor(text(R.string.inbox_voice_check, "Ben"), gone = true)
        // Ben's voice inbox holds exactly this one result.
        val result = runBlocking { p.ben.voice.inbox("vi") }.single()
        assertEquals(VoiceVerdict.Good, result.verdict)

        // Both host properties are compose state, so swapping them to Ben re-renders the inbox
        // with Ben's view models.
        host.viewer = p.inboxOf(p.ben)
        host.voice = p.voiceOf(p.ben, "Ana")
        compose.tap(text(R.string.voice_partner, "Ana"))
        // Tapping the partner's clip must play the reply recorded above.
        compose.waitUntilIdle { VoicePlayer.playing == result.replyPath }
        compose.tap(text(R.string.common_done))
        compose.waitFor(text(R.string.inbox_voice_result, "Ana"), gone = true)
        // Done dismisses the result on the server as well as on screen.
        assertTrue(runBlocking { p.ben.voice.inbox("vi") }.isEmpty())
    }

    @Test
    fun consentIsAskedOnceThenVoiceSendsGoThrough() {
        val p = Partners()
        p.ask(p.ben, term("en", "time"))
        // No consent is given here, so the first rating raises the consent dialog.
        val voice = p.voiceOf(p.ana, "Ben")
        val host = InboxHost(p.inboxOf(p.ana), voice)
        compose.setContent { host.Show() }
        rate(VoiceVerdict.Close, R.string.voice_verdict_close)
        compose.waitFor(text(R.string.voice_consent_title))
        compose.tap(text(R.string.voice_consent_agree))
        compose.waitFor(text(R.string.inbox_voice_check, "Ben"), gone = true)
        // Agreeing records consent in the view model and lets the pending rating go through.
        assertTrue(voice.state.value.hasConsent)

        p.ask(p.ben, term("en", "know"))
        // The second request arrives after the screen loaded, so load() fetches it.
        runBlocking { host.viewer.load() }
        rate(VoiceVerdict.Again, R.string.voice_verdict_again)
        compose.waitFor(text(R.string.inbox_voice_check, "Ben"), gone = true)
        // Consent is not asked a second time.
        compose.onNodeWithText(text(R.string.voice_consent_title)).assertDoesNotExist()
        val results = runBlocking { p.ben.voice.inbox("vi") }
        assertEquals(setOf(VoiceVerdict.Close, VoiceVerdict.Again), results.map { it.verdict }.toSet())
        // Both ratings went out with a recorded reply.
        assertTrue(results.all { it.replyPath != null })
    }

    @Test
    fun wordVoicesArePlayedRecordedAskedAndDeleted() {
        val p = Partners()
        // enrich returns the term with the id that the share, the clip and wordVoices use below.
        val time = runBlocking { p.ana.words.enrich("time", "en", "vi").term }
        runBlocking {
            p.ben.voice.consent()
            val share = p.ben.inbox.sendWord(p.pairId, time.id, null)
            // Passing shareId with VoiceKind.Share ties Ben's clip to the shared word, so it is
            // listed among the word's voices.
            VoiceSender(p.ben.voice).send(Recording(take(), 1500), p.pairId, time.id, VoiceKind.Share, shareId = share)
        }
        val reading = runBlocking { p.ana.voice.wordVoices(time.id) }.single()
        val voice = p.voiceOf(p.ana, "Ben").apply { runBlocking { consent() } }
        // Bumping visit changes the key, which throws away the section's state and rebuilds it, as
        // a fresh visit to the word would.
        var visit by mutableIntStateOf(0)
        compose.setContent {
            WordmateTheme { CompositionLocalProvider(LocalVoice provides voice) { key(visit) { WordVoicesSection(time) } } }
        }
        compose.tap(text(R.string.voice_partner, "Ben"))
        compose.waitUntilIdle { VoicePlayer.playing == reading.path }
        // Ana records a try and asks Ben to check it; the request reaches Ben's voice inbox with
        // the term's text.
        record(R.string.voice_try)
        compose.tap(text(R.string.voice_ask, "Ben"))
        compose.waitFor("✓ " + text(R.string.voice_sent, "Ben"))
        assertEquals("time", runBlocking { p.ben.voice.inbox("vi") }.single().termText)

        // The rebuilt section loads again and now lists Ana's own clip under voice_yours.
        visit++
        compose.waitFor(text(R.string.voice_yours))
        compose.onNodeWithContentDescription(text(R.string.voice_delete)).performClick()
        compose.waitFor(text(R.string.voice_yours), gone = true)
        // Deleting removes Ana's clip on the server; Ben's clip may remain.
        assertTrue(runBlocking { p.ana.voice.wordVoices(time.id) }.none { it.fromUser == p.ana.id })
    }

    @Test
    fun aClipStoppedWhileItIsFetchedNeitherStaysLoadingNorPlays() {
        // This test builds no Partners, so it sets the media info provider itself.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val fetched = CompletableDeferred<ByteArray>()
        // The fetch suspends on the deferred, so stop() comes while the clip is still loading.
        VoicePlayer.toggle(ApplicationProvider.getApplicationContext(), "later.m4a") { fetched.await() }
        VoicePlayer.stop()
        // Stopping clears the loading state at once, without waiting for the fetch.
        assertEquals(null, VoicePlayer.loading)
        fetched.complete(take().readBytes())
        // Twenty rounds of 50 ms move the main looper clock by one second and also let one second
        // of real time pass. This gives the late fetch time to complete and be handled.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        // Bytes that arrive after stop() must not start playback.
        assertEquals(null, VoicePlayer.playing)
    }

    @Test
    fun wordIsSentFromMyCardsWithMessageAndVoiceOrLookedUp() {
        val p = Partners()
        val voice = p.voiceOf(p.ana, "Ben").apply { runBlocking { consent() } }
        val summary = runBlocking {
            p.ana.words.addTopicWords(p.ana.words.fetchTopics("en").first().id, 10)
            // Ana has exactly one pair, and SendWordSheet takes its summary.
            p.ana.pairs.fetchPairs(p.ana.id).single()
        }
        // sent counts the sheet's completion callbacks, one per word sent.
        var sent by mutableIntStateOf(0)
        compose.setContent {
            WordmateTheme {
                CompositionLocalProvider(LocalVoice provides voice) { SendWordSheet(summary, p.inboxOf(p.ana), "vi") { sent++ } }
            }
        }
        // "water" is picked from Ana's cards, so it must be one of the topic words added above.
        compose.tap("water")
        compose.onNode(hasSetTextAction()).performTextInput("drink up")
        record(R.string.voice_try)
        compose.tap(text(R.string.send_button))
        compose.waitUntilIdle { sent == 1 }

        // The second word is typed in and looked up rather than picked, and no clip is recorded
        // for it.
        compose.tap(text(R.string.send_mode_new))
        compose.onNode(hasSetTextAction()).performTextInput("know")
        compose.onNodeWithContentDescription(text(R.string.add_word_lookup)).performClick()
        compose.tap(text(R.string.send_button))
        compose.waitUntilIdle { sent == 2 }
        // Keying by term text lets each share be checked by word.
        val shares = runBlocking { p.ben.inbox.fetchSharedWords(p.ben.id, "vi") }.associateBy { it.term.text }
        assertEquals("drink up", shares.getValue("water").message)
        assertNotNull(shares.getValue("water").voice)
        // Without a recording the share carries no voice.
        assertEquals(null, shares.getValue("know").voice)
    }
}

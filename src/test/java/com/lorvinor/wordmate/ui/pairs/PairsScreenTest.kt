/*
 * Drives the Pairs tab for two users created on the test backend. user signs a person in,
 * completes onboarding for Vietnamese to English, and adds one topic's words. show mounts
 * PairsScreen once and then switches which User it shows through compose state, with key(user)
 * dropping the previous user's screen state. The tests cover inviting and joining by code or link,
 * live partner status, pair settings, leaving, sending a word, and drafting a quiz. Results are
 * checked through the services or the backend store, not only on screen.
 */
package com.lorvinor.wordmate.ui.pairs

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.lorvinor.wordmate.TestBackend
import com.lorvinor.wordmate.data.SupabaseAccountService
import com.lorvinor.wordmate.data.SupabaseInboxService
import com.lorvinor.wordmate.data.SupabasePairsService
import com.lorvinor.wordmate.data.SupabaseStudyService
import com.lorvinor.wordmate.data.SupabaseVoiceService
import com.lorvinor.wordmate.data.SupabaseWordsService
import com.lorvinor.wordmate.domain.NotifyLevel
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.domain.ShareLevel
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.PairsViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Pairs tab through its screen and view models, with two users on the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp") // tall enough for every sheet to lie on screen
class PairsScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Each User owns view models already configured for its id, with "vi" as the native language
     * for the inbox.
     */
    private class User(val client: SupabaseClient, val id: String, val name: String) {
        val pairs = PairsViewModel(SupabasePairsService(client)).also { it.configure(id) }
        val inbox = InboxViewModel(SupabaseInboxService(client), SupabaseWordsService(client), SupabaseVoiceService(client))
            .also { it.configure(id, "vi") }
        // Reads pairs from the server with a fresh service, bypassing the view model's cached
        // state.
        fun serverPairs() = runBlocking { SupabasePairsService(client).fetchPairs(id) }
    }

    /** A user learning English from Vietnamese, with the words of one English topic. */
    private fun user(name: String, topic: String): User = runBlocking {
        val client = TestBackend.signIn(TestBackend.email(name))
        // The profile returned by onboarding supplies the user's id.
        val profile = SupabaseAccountService(client).completeOnboarding(OnboardingDraft(name, "vi", "en"), "UTC", "en")
        val words = SupabaseWordsService(client)
        // first throws if no English topic has this slug; 20 words are added from it.
        words.addTopicWords(words.fetchTopics("en").first { it.slug == topic }.id, 20)
        User(client, profile.id, name)
    }

    /**
     * Compose state, so assigning a different User recomposes the content set by the first show.
     */
    private var shown by mutableStateOf<User?>(null)

    /** Shows [user]'s Pairs tab as RootScreen does; a later call switches the user. */
    private fun show(user: User, pendingInvite: String? = null) {
        // setContent runs only on the first call, so the content, including pendingInvite, comes
        // from that call. Later calls only swap the user.
        if (shown == null) {
            compose.setContent {
                WordmateTheme { shown?.let { u -> key(u) { PairsScreen(u.pairs, u.inbox, "vi", pendingInvite) {} } } }
            }
        }
        // The state change runs on the UI thread once compose is idle.
        compose.runOnIdle { shown = user }
    }

    private fun paired(): Pair<User, User> {
        val ann = user("Ann", "family")
        val bao = user("Bao", "food")
        // Bao accepts Ann's Friend invite directly through the view models, skipping the invite
        // screens.
        runBlocking { bao.pairs.accept(ann.pairs.createInvite(PairType.Friend).code) }
        return ann to bao
    }

    /**
     * Waits up to 10 s for any node with exactly this text.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openPair(partner: User) {
        waitForText(partner.name)
        compose.onNodeWithText(partner.name).performClick()
        // The pair's detail view is known to be open once "Pair settings" shows.
        waitForText("Pair settings")
    }

    @Test
    fun inviteThenJoinByCode() {
        val ann = user("Ann", "family")
        val bao = user("Bao", "food")
        show(ann)
        compose.onNodeWithContentDescription("Invite").performClick()
        compose.onNodeWithText("Friend").performClick()
        compose.onNodeWithText("Create invite").performClick()
        waitForText("Copy code")
        compose.onNodeWithText("Copy code").performClick()
        waitForText("Copied")
        // The code is read back from the system clipboard and must also be shown on screen.
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        val code = clipboard.primaryClip!!.getItemAt(0).text.toString()
        compose.onNodeWithText(code).assertExists()

        show(bao)
        waitForText("No partners yet")
        compose.onNodeWithText("Join with a code", useUnmergedTree = true).performClick()
        // An unknown code shows an error and leaves the field for another try.
        compose.onNode(hasSetTextAction()).performTextInput("ZZZZ99")
        waitForText("No invite has this code.")
        // The real code is entered in lowercase and still finds the invite.
        compose.onNode(hasSetTextAction()).performTextReplacement(code.lowercase())
        waitForText("Ann invited you to learn together")
        compose.onNodeWithText("Join as friends").assertExists()
        compose.onNodeWithText("Join").performClick()
        waitForText("Ann")
        val pair = ann.serverPairs().single()
        // From Ann's side the partner is Bao and the pair type is the Friend chosen above.
        assertEquals(bao.name to PairType.Friend, pair.partner.displayName to pair.type)
    }

    @Test
    fun inviteLinkOpensJoinWithItsCode() {
        val ann = user("Ann", "family")
        val bao = user("Bao", "food")
        val code = runBlocking { ann.pairs.createInvite(PairType.Couple).code }
        // A pending invite code opens the join prompt straight away, with no typing.
        show(bao, pendingInvite = code)
        waitForText("Ann invited you to learn together")
        compose.onNodeWithText("Join as a couple").assertExists()
        compose.onNodeWithText("Join").performClick()
        waitForText("Ann")
        assertEquals(PairType.Couple, bao.serverPairs().single().type)
    }

    @Test
    fun partnerStatusFollowsTheirReviewsLive() {
        val (ann, bao) = paired()
        // Live updates start before the screen shows, and the first wait checks the starting
        // status.
        ann.pairs.startLive()
        show(ann)
        waitForText("0 of 10 words today")
        // The first realtime connection in a test JVM can take a while to open.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ann.client.realtime.subscriptions.values.any { it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }
        // Bao reviews one card as Good through the study sync. Only the realtime feed can carry
        // that to Ann's screen, moving the count from 0 to 1.
        runBlocking {
            val card = SupabaseWordsService(bao.client).fetchCards("vi").first()
            val review = PendingReview(userWordId = card.id, rating = Rating.Good, reviewedAt = Instant.now(),
                localDate = LocalDate.now(ZoneOffset.UTC).toString(), durationMs = 1200)
            SupabaseStudyService(bao.client).sync(listOf(review), emptyList())
        }
        compose.waitUntil(10_000) {
            // The view model's debounce waits on the main looper's clock, which Robolectric moves
            // only when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodesWithText("1 of 10 words today").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun settingsReachTheServer() {
        val (ann, bao) = paired()
        show(ann)
        openPair(bao)
        // The share toggle is the only toggleable node on the settings page; turning it on sets
        // Ann's share level to Detail.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { ann.serverPairs().single().myShareLevel == ShareLevel.Detail }
        compose.onNodeWithText("Off").performClick()
        compose.waitUntil(10_000) { ann.serverPairs().single().myNotifyLevel == NotifyLevel.Off }
        compose.onNodeWithText("Important only").performClick()
        compose.waitUntil(10_000) { ann.serverPairs().single().myNotifyLevel == NotifyLevel.Important }
        // Settings are per side: Bao's share level is still Summary.
        assertEquals(ShareLevel.Summary, bao.serverPairs().single().myShareLevel)
    }

    @Test
    fun leavingEndsThePair() {
        val (ann, bao) = paired()
        show(ann)
        openPair(bao)
        compose.onNodeWithText("Leave pair").performClick()
        waitForText("Leave this pair?")
        // The confirmation dialog adds a second "Leave pair" node, and the last one is the
        // dialog's button.
        compose.onAllNodesWithText("Leave pair").onLast().performClick()
        waitForText("No partners yet")
        // Leaving ends the pair for the partner as well.
        assertEquals(emptyList<Any>(), bao.serverPairs())
    }

    @Test
    fun wordWithMessageArrivesInPartnersInbox() {
        val (ann, bao) = paired()
        val word = runBlocking { SupabaseWordsService(ann.client).fetchCards("vi").first().term }
        show(ann)
        openPair(bao)
        compose.onNodeWithText("Send a word").performClick()
        waitForText(word.text)
        compose.onNodeWithText(word.text).performClick()
        // The message is typed with surrounding spaces and is expected trimmed on arrival.
        compose.onNode(hasSetTextAction()).performTextInput("  for your trip  ")
        // Matching on a click action keeps this from resolving to a node that is only a label.
        compose.onNode(hasText("Send") and hasClickAction()).performClick()
        compose.waitUntil(10_000) {
            runBlocking { SupabaseInboxService(bao.client).fetchSharedWords(bao.id, "vi") }.isNotEmpty()
        }
        // Bao's inbox view model has no live subscription, so load() pulls the new share in.
        val shared = runBlocking { bao.inbox.load(); bao.inbox.state.value.sharedWords.single() }
        assertEquals(Triple(word.text, "for your trip", "Ann"), Triple(shared.term.text, shared.message, shared.fromName))
    }

    @Test
    fun quizIsDraftedEditedAndSentOrDiscarded() {
        val (ann, bao) = paired()
        show(ann)
        openPair(bao)
        compose.onNodeWithText("Quiz for Bao").performClick()
        waitForText("5 questions")
        // Leaving the sheet discards the unsent draft.
        Espresso.pressBack()
        compose.waitUntil(10_000) {
            TestBackend.server.store.tx { where("challenges") { it["from_user"] == ann.id } }.isEmpty()
        }

        openPair(bao)
        compose.onNodeWithText("Quiz for Bao").performClick()
        waitForText("5 questions")
        // Each question has an enabled remove button described as "Remove " plus its word.
        val remove = hasContentDescription("Remove ", substring = true) and isEnabled()
        val firstWord = compose.onAllNodes(remove).onFirst().fetchSemanticsNode().config[SemanticsProperties.ContentDescription]
        compose.onNodeWithText("New questions").performClick()
        // New questions redraws the set, so the wait ends only once there are 5 questions again
        // and the first word is gone.
        compose.waitUntil(10_000) {
            compose.onAllNodes(remove).fetchSemanticsNodes().map { it.config[SemanticsProperties.ContentDescription] }
                .let { it.size == 5 && firstWord !in it }
        }
        // Removing one question leaves 4, and the sent quiz reaches Bao with that count and Ann's
        // name.
        compose.onAllNodes(remove).onFirst().performClick()
        waitForText("4 questions")
        compose.onNodeWithText("Send quiz").performClick()
        waitForText("Quiz sent")
        val quiz = runBlocking { SupabaseInboxService(bao.client).listQuizzes() }.incoming.single()
        assertEquals("Ann" to 4, quiz.fromName to quiz.questionCount)
    }
}

/*
 * Runs the real MainActivity under Robolectric against the stub server that TestBackend starts,
 * and checks what a user meets from launch on: sign-in and onboarding, the landing tab, reload on
 * resume, invite links, push taps and incoming pushes, token registration, daily reminders and the
 * notification prompt. person() signs a user in and leaves that session behind, so most tests
 * start the app signed in. The first test calls TestBackend.client() to clear stored sessions
 * instead. Screens are awaited by polling the semantics tree for up to 20 s, since server replies
 * arrive asynchronously.
 */
package com.lorvinor.wordmate

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.lorvinor.wordmate.data.person
import com.lorvinor.wordmate.data.review
import com.lorvinor.wordmate.domain.LocalDay
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.ui.WordmateTheme
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as Android starts it: the real MainActivity, WordmateApplication and Hilt graph on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * An empty rule, because each test launches its activity itself through ActivityScenario or
     * Robolectric and the rule only reads and drives whatever Compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    /**
     * Passes once any node shows the text, matching it whole unless substring is set, so "Lan"
     * also matches a longer label containing that name; it throws after 20 s otherwise.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requires the label and the selected state on the same node, so a tab that is visible but not
     * current doesn't count.
     */
    private fun tabSelected(label: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty() }

    @Test fun launchShowsSignInThenSignsInAndOnboardsToToday() {
        TestBackend.client()
        val email = TestBackend.email("new")
        launch().use {
            waitFor(app.getString(R.string.auth_send_code))
            compose.onNodeWithText(app.getString(R.string.auth_email_placeholder)).performTextInput(email)
            compose.onNodeWithText(app.getString(R.string.auth_send_code)).performClick()
            // The click sends the code request asynchronously, so the test waits until the server
            // has issued a code before looking for it.
            compose.waitUntil(20_000) { TestBackend.server.codeFor(email) != null }
            // A full code verifies by itself.
            waitFor(app.getString(R.string.auth_code_sent, email))
            // The code field is found as the node that accepts text input; the !! fails the test
            // if the server issued no code.
            compose.onNode(hasSetTextAction()).performTextInput(TestBackend.server.codeFor(email)!!)
            // A new user has a profile row without onboarding: onboarding leads to the Today tab.
            waitFor(app.getString(R.string.onb_name_title))
            compose.onNode(hasSetTextAction()).performTextInput("Linh")
            // Each null presses Next and each name picks that option, in screen order: seven steps
            // in all.
            for (choice in listOf(null, "Tiếng Việt", null, "English", null, null, null)) {
                val node = compose.onNodeWithText(choice ?: app.getString(R.string.onb_next))
                // Scrolling is best effort, since a node outside any scrollable container makes
                // performScrollTo throw.
                runCatching { node.performScrollTo() }
                node.performClick()
                compose.waitForIdle()
            }
            compose.onNodeWithText(app.getString(R.string.onb_notif_skip)).performClick()
            tabSelected(app.getString(R.string.tab_today))
            // "Not now" answered the question: the main screen doesn't ask it again.
            compose.waitForIdle()
            assertTrue(compose.onAllNodes(hasText(app.getString(R.string.onb_notif_title))).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun signedInUserLandsOnTodayAndTheProfileFollowsTheDevice() {
        val me = person("Mai")
        launch().use {
            tabSelected(app.getString(R.string.tab_today))
            // person() onboarded this user with the zone "UTC", so the stored value is read back
            // after launch and must now match the JVM's default zone.
            val profile = runBlocking { me.account.fetchProfile(me.id)!! }
            assertEquals(java.time.ZoneId.systemDefault().id, profile.timezone)
        }
    }

    @Test fun returningToTheAppReloadsToday() {
        val me = person("Mai")
        // Adding the topic's words with zero reviews leaves cards due, so Today offers to start.
        runBlocking { me.review(0) }
        launch().use { scenario ->
            waitFor(app.getString(R.string.today_start))
            // A review made on another device while the app is in the background.
            scenario.moveToState(Lifecycle.State.CREATED)
            // Written through the user's own client while the activity is only CREATED, so only
            // the return to RESUMED can make the screen show it.
            runBlocking { me.review(1, day = LocalDay.of(Instant.now())) }
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor(app.getString(R.string.today_continue))
        }
    }

    @Test fun inviteLinkOpensPairsWithTheCodeOnAFreshStartAndOnARunningApp() {
        val inviter = person("Lan")
        val code = runBlocking { inviter.pairs.createInvite(PairType.Friend).code }
        // Bao is signed in last, so the app opens as Bao and the invite comes from Lan.
        person("Bao")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("wordmate://invite/$code"), app, MainActivity::class.java)
        launch(link).use {
            tabSelected(app.getString(R.string.tab_pairs))
            waitFor("Lan", substring = true)
        }
        // The second half uses an activity that is already running, so the link arrives through
        // onNewIntent rather than at creation. It has to move from Today to Pairs.
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        tabSelected(app.getString(R.string.tab_today))
        running.newIntent(Intent(link))
        tabSelected(app.getString(R.string.tab_pairs))
        // This activity isn't in a use block, so it is torn down by hand.
        running.pause().stop().destroy()
    }

    @Test fun pushTapOpensTheTabOfItsKind() {
        person("Tuan")
        // The push kind travels as an intent extra, with the same key the push service uses.
        launch(Intent(app, MainActivity::class.java).putExtra(PushNotifications.EXTRA_KIND, "WORD_RECEIVED")).use {
            tabSelected(app.getString(R.string.tab_inbox))
        }
    }

    @Test fun incomingPushIsShownWithItsTextResolvedOnThePhone() {
        // Without this permission the service might post nothing, and single() below would fail.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(WordmatePushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title_loc_key", "notif_word_title")
            putString("gcm.n.body_loc_key", "notif_word_body")
            putString("gcm.n.body_loc_args", "[\"Lan\"]")
            putString(PushNotifications.EXTRA_KIND, "WORD_RECEIVED")
        }))
        // single() fails on zero or several notifications, so exactly one must have been posted.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notif_word_title), shadowOf(shown).contentTitle)
        assertEquals(app.getString(R.string.notif_word_body, "Lan"), shadowOf(shown).contentText)
    }

    @Test fun newPushTokenIsRegisteredWithTheServer() {
        val me = person("Hoa")
        launch().use {
            tabSelected(app.getString(R.string.tab_today))
            // Called only after Today shows, so a signed-in session exists when the token is sent.
            Robolectric.buildService(WordmatePushService::class.java).create().get().onNewToken("token-1")
        }
        // Checked after the activity closes, straight from the server's store: this user must have
        // exactly one device row, with the new token.
        val devices = TestBackend.server.store.tx { where("devices") { it["user_id"] == me.id } }
        assertEquals(listOf("token-1"), devices.map { it["token"] })
    }

    @Test fun dailyReminderIsScheduledShownAndCancelledAtSignOut() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        person("Minh")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        launch().use { scenario ->
            tabSelected(app.getString(R.string.tab_today))
            compose.waitUntil(20_000) { alarms.scheduledAlarms.isNotEmpty() }
            // The alarm's saved intent is handed straight to the receiver, as the alarm would
            // deliver it when it fires.
            val reminder = shadowOf(alarms.scheduledAlarms.single().operation).savedIntent
            ReminderReceiver().onReceive(app, reminder)
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals(app.getString(R.string.reminder_title), shadowOf(shown).contentTitle)
            // Sign-out goes through the same AppViewModel instance the activity uses.
            scenario.onActivity { activity -> activity.viewModels<AppViewModel>().value.signOut() }
            waitFor(app.getString(R.string.auth_send_code))
            compose.waitUntil(20_000) { alarms.scheduledAlarms.isEmpty() }
        }
        // A reminder time the planner can't place leaves no earlier alarm pending.
        LocalReminders.refresh(app, "07:30", goalMetToday = false, partnerNames = emptyList())
        // The empty time must also cancel the alarm that the 07:30 call just set.
        LocalReminders.refresh(app, "", goalMetToday = false, partnerNames = emptyList())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun notificationPromptAsksOnceWithItsLabels() {
        person("Quang")
        launch().use {
            waitFor(app.getString(R.string.onb_notif_title))
            compose.onNodeWithText(app.getString(R.string.onb_notif_skip)).performClick()
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(app.getString(R.string.onb_notif_title))).fetchSemanticsNodes().isEmpty() }
            // The skip must be remembered outside the screen, so the prompt isn't raised at the
            // next start.
            assertTrue(!NotificationPrompt.shouldAsk(app))
        }
    }

    @Test fun debugScreenOpensItsNamesWithThePreviewServices() {
        // A plain ComponentActivity with no app screen. Each setContent replaces the previous
        // DebugScreen, so each name is checked on its own content.
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            for ((name, shown) in listOf("settings" to R.string.settings_title, "pairs" to R.string.tab_pairs, "quiz-draft" to R.string.quiz_send)) {
                scenario.onActivity { it.setContent { WordmateTheme { DebugScreen(name) } } }
                waitFor(app.getString(shown))
            }
        }
    }
}

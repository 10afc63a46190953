/*
 * Drives the sign-in and onboarding screens under Robolectric against the test backend, through an
 * AppViewModel wired the way appViewModel builds it. The sign-in test reads each mailed code
 * straight from the backend server. It checks that a malformed address and a stale code are
 * refused, and that a fresh code moves the phase to Onboarding. The onboarding test signs in
 * through the backend, walks every onboarding step, then reads the profile, learning languages and
 * cards back through the Supabase services to check what the screens stored.
 */
package com.lorvinor.wordmate.ui.account

import com.lorvinor.wordmate.ui.PHONE
import com.lorvinor.wordmate.ui.await
import com.lorvinor.wordmate.ui.tap
import com.lorvinor.wordmate.ui.text
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvinor.wordmate.AppModule
import com.lorvinor.wordmate.AppPhase
import com.lorvinor.wordmate.AppViewModel
import com.lorvinor.wordmate.FirebasePushTokens
import com.lorvinor.wordmate.PushTokens
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.TestBackend
import com.lorvinor.wordmate.data.SupabaseAccountService
import com.lorvinor.wordmate.data.SupabaseWordsService
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.ui.auth.SignInScreen
import com.lorvinor.wordmate.ui.onboarding.OnboardingScreen
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's view model as Hilt builds it, on [client], with its session observer started. */
fun appViewModel(client: SupabaseClient, push: PushTokens? = null): AppViewModel {
    // When push is null, Firebase-backed push tokens are built on this same application context.
    val context = ApplicationProvider.getApplicationContext<Context>()
    // start() runs before the view model is returned, so a test can await phase changes as soon as
    // it sets content.
    return AppViewModel(
        SupabaseAccountService(client), AppModule.deviceInfo(context), SupabaseWordsService(client),
        AppModule.supabaseConfig(), push ?: FirebasePushTokens(context),
    ).also { it.start() }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SignInAndOnboardingTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A getter, so TestBackend.server is read again on every use rather than captured when the
     * test instance is made.
     */
    private val server get() = TestBackend.server

    /**
     * onNode needs exactly one match, so this only works while the screen shows a single text
     * field. waitForIdle lets the typed text recompose and lets anything the input triggers run
     * before the next step.
     */
    private fun ComposeContentTestRule.type(text: String) {
        onNode(hasSetTextAction()).performTextInput(text)
        waitForIdle()
    }

    @Test
    fun signsInWithTheMailedCodeAfterAWrongCodeAndAResend() {
        val vm = appViewModel(TestBackend.client())
        compose.setContent { WordmateTheme { SignInScreen(vm) } }
        // Typing waits until the session check has settled on SignedOut, so the email step is what
        // is on screen.
        compose.await { vm.phase.value == AppPhase.SignedOut }

        compose.type("not-an-email")
        compose.tap(text(R.string.auth_send_code))
        // An invalid address only shows the error; no code is mailed, and the same field is
        // cleared and reused below.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text(R.string.error_invalid_email))).fetchSemanticsNodes().isNotEmpty() }

        val email = TestBackend.email("signin")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.type(email)
        compose.tap(text(R.string.auth_send_code))
        // The backend records the code it mails, so the test polls it instead of reading any
        // message.
        compose.waitUntil(10_000) { server.codeFor(email) != null }
        val first = server.codeFor(email)!!
        compose.tap(text(R.string.auth_resend))
        // A resend must issue a new code, so the wait only ends once the stored code differs from
        // the first.
        compose.waitUntil(10_000) { server.codeFor(email).let { it != null && it != first } }
        val second = server.codeFor(email)!!

        // A full code verifies by itself; the stale first one is refused.
        compose.type(first)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text(R.string.error_invalid_code))).fetchSemanticsNodes().isNotEmpty() }
        // The refused code leaves the session signed out.
        assertEquals(AppPhase.SignedOut, vm.phase.value)

        compose.tap(text(R.string.auth_change_email))
        // The address is not typed again, so this relies on the field keeping its value after
        // leaving the code step.
        compose.tap(text(R.string.auth_send_code))
        // This third code must differ from both earlier ones before it is typed.
        compose.waitUntil(10_000) { server.codeFor(email).let { it != null && it != first && it != second } }
        compose.type(server.codeFor(email)!!)
        // A fresh account that passes the code step lands in Onboarding rather than Ready.
        compose.await { vm.phase.value == AppPhase.Onboarding }
    }

    @Test
    fun onboardingMakesTheProfileAndSeedsTheStarterTopic() {
        // Signing in through the backend skips the sign-in screen, so the view model starts
        // straight in Onboarding.
        val client = TestBackend.signIn(TestBackend.email("onboard"))
        val vm = appViewModel(client)
        compose.setContent { WordmateTheme { OnboardingScreen(vm) } }
        compose.await { vm.phase.value == AppPhase.Onboarding }

        // The name is typed with surrounding spaces; the profile check below expects "Lan", so the
        // stored name is trimmed.
        compose.type("  Lan ")
        compose.tap(text(R.string.onb_next))
        // The native language is picked by its label here and read back below as "vi".
        compose.tap("Tiếng Việt")
        compose.tap(text(R.string.onb_next))
        compose.tap("English")
        compose.tap(text(R.string.level_elementary))
        compose.tap(text(R.string.onb_next))
        // One tap of the minus button must leave the goal at 5 words a day, which the profile
        // check reads back as dailyGoal 5.
        compose.tap("\u2212")
        compose.onNodeWithText("5 words a day").assertExists()
        compose.tap(text(R.string.onb_next))
        compose.tap("Food")
        compose.tap(text(R.string.onb_next))
        // Skipping the notification step is the last one; after it the phase must reach Ready.
        compose.tap(text(R.string.onb_notif_skip))
        compose.await { vm.phase.value is AppPhase.Ready }

        // The services suspend, so the checks run in runBlocking on the test thread.
        runBlocking {
            val profile = SupabaseAccountService(client).fetchProfile(client.auth.currentUserOrNull()!!.id)!!
            assertEquals(listOf("Lan", "vi", 5), listOf(profile.displayName, profile.nativeLang, profile.dailyGoal))
            val words = SupabaseWordsService(client)
            assertEquals(listOf(LearningLanguage("en", LearningLevel.Elementary, true)), words.fetchLearningLanguages())
            val cards = words.fetchCards("vi")
            // Picking the Food topic seeds 10 cards, and every one of them is an English term.
            assertEquals(10, cards.size)
            assertEquals(setOf("en"), cards.map { it.term.lang }.toSet())
        }
    }
}

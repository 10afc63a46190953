/*
 * Drives SettingsScreen under Robolectric for a user who is onboarded against the test backend,
 * then reads each change back from the server. open builds the person, the app view model and the
 * words view model, and renders settings once the app phase is Ready with a profile. The tests
 * wait with await, which moves the main looper's clock on. They cover editing the profile, adding
 * and switching learning languages, signing out, and deleting the account. After deletion, the
 * next account signed in on the same phone registers its push token.
 */
package com.lorvinor.wordmate.ui.account

import com.lorvinor.wordmate.ui.await
import com.lorvinor.wordmate.ui.PHONE
import com.lorvinor.wordmate.ui.tap
import com.lorvinor.wordmate.ui.text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lorvinor.wordmate.AppPhase
import com.lorvinor.wordmate.AppViewModel
import com.lorvinor.wordmate.PushTokens
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.TestBackend
import com.lorvinor.wordmate.data.Person
import com.lorvinor.wordmate.data.SupabaseWordsService
import com.lorvinor.wordmate.data.person
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.Profile
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.ui.settings.SettingsScreen
import com.lorvinor.wordmate.vm.WordsViewModel
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SettingsTest {
    @get:Rule val compose = createComposeRule()

    /** Settings opened, as from Today, for a user onboarded with vi -> en and a goal of 10. */
    private fun open(push: PushTokens? = null): Triple<Person, AppViewModel, WordsViewModel> {
        // Lan starts with a daily goal of 10.
        val lan = person("Lan", goal = 10)
        // appViewModel takes the user's client and, optionally, a push token source.
        val vm = appViewModel(lan.client, push)
        val words = WordsViewModel(SupabaseWordsService(lan.client))
        compose.setContent {
            WordmateTheme {
                val phase by vm.phase.collectAsState()
                (phase as? AppPhase.Ready)?.let { SettingsScreen(vm, it.profile, words, onClose = {}) }
            }
        }
        compose.await { vm.phase.value is AppPhase.Ready }
        return Triple(lan, vm, words)
    }

    /**
     * Waits until the Ready profile passes check.
     */
    private fun AppViewModel.shown(check: (Profile) -> Boolean) =
        compose.await { (phase.value as? AppPhase.Ready)?.profile?.let(check) == true }

    /** Waits for the screen to show [expected], then reads them back from the server. */
    private fun languagesBecome(lan: Person, words: WordsViewModel, expected: List<LearningLanguage>) {
        // The screen state is checked first, then the same list is fetched from the server.
        compose.await { words.state.value.languages == expected }
        assertEquals(expected, runBlocking { lan.words.fetchLearningLanguages() })
    }

    @Test
    fun eachChangeReachesTheServer() {
        val (lan, vm, words) = open()
        // The name is the screen's only text field. Pressing the IME action commits it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Mai")
        compose.onNode(hasSetTextAction()).performImeAction()
        vm.shown { it.displayName == "Mai" }
        // One tap on the minus sign lowers the goal from 10 to 5.
        compose.tap("\u2212")
        vm.shown { it.dailyGoal == 5 }
        compose.tap(text(R.string.settings_reminder))
        compose.tap("01:30")
        vm.shown { it.reminderTime.startsWith("01:30") }
        val profile = runBlocking { lan.account.fetchProfile(lan.id)!! }
        // Only the first five characters of the time are compared, since the stored time may carry
        // seconds.
        assertEquals(listOf("Mai", 5, "01:30"), listOf(profile.displayName, profile.dailyGoal, profile.reminderTime.take(5)))

        compose.tap(text(R.string.languages_add))
        compose.tap("Français")
        compose.tap(text(R.string.level_intermediate))
        compose.tap(text(R.string.onb_finish))
        // The language just added at Intermediate becomes the active one, and en stays at Beginner
        // but inactive.
        languagesBecome(lan, words, listOf(LearningLanguage("en", LearningLevel.Beginner, false), LearningLanguage("fr", LearningLevel.Intermediate, true)))
        // The level change applies to the active language, fr.
        compose.tap(text(R.string.settings_level))
        compose.tap(text(R.string.level_advanced))
        languagesBecome(lan, words, listOf(LearningLanguage("en", LearningLevel.Beginner, false), LearningLanguage("fr", LearningLevel.Advanced, true)))
        // Tapping English makes it active again, and fr keeps its new level.
        compose.tap("English")
        languagesBecome(lan, words, listOf(LearningLanguage("en", LearningLevel.Beginner, true), LearningLanguage("fr", LearningLevel.Advanced, false)))
    }

    @Test
    fun signOutEndsTheSession() {
        val (lan, vm, _) = open()
        compose.tap(text(R.string.settings_sign_out))
        compose.await { vm.phase.value == AppPhase.SignedOut }
        // Sign-out leaves no session on the client.
        assertNull(lan.client.auth.currentSessionOrNull())
    }

    @Test
    fun deleteAccountAfterConfirmingRemovesItAndTheNextAccountRegistersThePhone() {
        // A phone with a push token, which each account signed in on it registers.
        val (lan, vm, _) = open(object : PushTokens { override suspend fun current() = "phone-token" })
        // pushActive turns true once the token has been registered.
        compose.await { vm.pushActive.value }
        // The address is read before deletion, while the user is still signed in.
        val email = lan.client.auth.currentUserOrNull()!!.email!!
        compose.tap(text(R.string.settings_delete))
        compose.tap(text(R.string.settings_delete_confirm))
        compose.await { vm.phase.value == AppPhase.SignedOut }
        assertFalse(vm.pushActive.value)

        // Signing in again with the same address starts a new, not yet onboarded account.
        runBlocking { vm.sendCode(email); vm.verify(email, TestBackend.server.codeFor(email)!!) }
        compose.await { vm.phase.value == AppPhase.Onboarding }
        val id = lan.client.auth.currentUserOrNull()!!.id
        // The new account has a different id from the deleted one.
        assertNotEquals(lan.id, id)
        runBlocking { vm.completeOnboarding(OnboardingDraft("Lan", "vi", "en", LearningLevel.Beginner, 10)) }
        // Once onboarding is done, the devices table holds the same phone token under the new
        // user's id.
        compose.await { TestBackend.server.store.tx { where("devices") { it["user_id"] == id } }.map { it["token"] } == listOf("phone-token") }
    }
}

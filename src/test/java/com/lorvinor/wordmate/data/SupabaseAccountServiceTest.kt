/*
 * Tests SupabaseAccountService against TestBackend's server, which records mailed sign-in codes
 * and exposes its stored rows through store.tx for direct checks. The tests cover email-code
 * sign-in and sign-out, onboarding and profile edits with their server-side refusal reasons,
 * device token registration, and account deletion. Most tests start from a client signed in
 * through TestBackend.signIn or the person helper. They then check both what the service returns
 * and the rows behind it.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.TestBackend
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.ProfileUpdate
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupabaseAccountServiceTest {
    /**
     * This is a getter, so each use reads TestBackend.server at that moment rather than capturing
     * it when the class is built.
     */
    private val server get() = TestBackend.server

    @Test
    fun signsInWithTheMailedCodeOnceAndRejectsAWrongOne() = runBlocking {
        val client = TestBackend.client()
        val account = SupabaseAccountService(client)
        val email = TestBackend.email()
        account.sendCode(email)
        // Reads the code the server generated for this address; it must be eight characters long.
        val code = server.codeFor(email)!!
        assertEquals(8, code.length)
        // Picks a code that is guaranteed to differ from the real one, so the wrong-code check can
        // never succeed by chance.
        val wrong = if (code == "00000000") "11111111" else "00000000"
        expectInvalidCode { account.verify(email, wrong) }
        account.verify(email, code)
        // Skips null emissions, which mean there is no session, and waits for the signed-in user's
        // id.
        val id = account.sessionUserIds.first { it != null }
        assertEquals(client.ownUserId(), id)
        assertEquals(email, client.auth.currentUserOrNull()?.email)
        // A refreshed session keeps the user and still reads their rows.
        val before = client.auth.currentSessionOrNull()!!.refreshToken
        client.auth.refreshCurrentSession()
        assertNotEquals(before, client.auth.currentSessionOrNull()!!.refreshToken)
        assertEquals(id, account.fetchProfile(id!!)!!.id)

        account.signOut()
        // After signOut, the flow's current value is null.
        assertNull(account.sessionUserIds.first())
        // The code was used up by the first sign-in.
        expectInvalidCode { account.verify(email, code) }
    }

    @Test
    fun aNewUserIsOnboardedAndEditsTheProfile() = runBlocking {
        val client = TestBackend.signIn()
        val account = SupabaseAccountService(client)
        assertFalse(account.fetchProfile(client.ownUserId())!!.isOnboarded)

        // The padded display name checks that the server trims it, since the profile later reads
        // "Lan".
        val draft = OnboardingDraft(" Lan ", "vi", "en", LearningLevel.Elementary, 15)
        // A target language equal to the native one (both vi) is refused, and an unknown zone name
        // gives invalid_timezone.
        expectError("target_equals_native") { account.completeOnboarding(draft.copy(targetLang = "vi"), "UTC", "vi") }
        expectError("invalid_timezone") { account.completeOnboarding(draft, "Mars/Olympus", "vi") }
        val profile = account.completeOnboarding(draft, "Asia/Ho_Chi_Minh", "vi")
        assertTrue(profile.isOnboarded)
        // The third argument of completeOnboarding ends up as uiLang.
        assertEquals(listOf("Lan", "vi", "vi", "Asia/Ho_Chi_Minh"), listOf(profile.displayName, profile.nativeLang, profile.uiLang, profile.timezone))
        assertEquals(15, profile.dailyGoal)
        assertEquals(profile, account.fetchProfile(client.ownUserId()))
        // Onboarding also creates exactly one learning language: en at Elementary, with its
        // boolean set to true.
        assertEquals(listOf(LearningLanguage("en", LearningLevel.Elementary, true)), SupabaseWordsService(client).fetchLearningLanguages())

        // A display name made only of spaces is refused.
        expectError("display_name_required") { account.updateProfile(ProfileUpdate(displayName = "   ")) }
        // Fields left null in ProfileUpdate keep their values, so the name stays Lan. reminderTime
        // is compared on its first five characters, so any trailing seconds part cannot fail the
        // check.
        val updated = account.updateProfile(ProfileUpdate(dailyGoal = 20, reminderTime = "07:30"))
        assertEquals(listOf("Lan", "07:30"), listOf(updated.displayName, updated.reminderTime.take(5)))
        assertEquals(20, updated.dailyGoal)
        // An empty update changes nothing and returns an equal profile.
        assertEquals(updated, account.updateProfile(ProfileUpdate()))
    }

    @Test
    fun devicesAreRegisteredAndUnregistered() = runBlocking {
        val person = person("Minh")
        // Reads this user's device tokens straight from the backend store, without going through
        // the service.
        fun tokens() = server.store.tx { where("devices") { it["user_id"] == person.id }.map { it["token"] } }
        person.account.registerDevice("fcm-token-1", "vi-VN")
        // Registering the same token again with another locale leaves one row, not two.
        person.account.registerDevice("fcm-token-1", "en-US")
        assertEquals(listOf("fcm-token-1"), tokens())
        person.account.unregisterDevice("fcm-token-1")
        assertEquals(emptyList<Any>(), tokens())
    }

    @Test
    fun deletingTheAccountRemovesItsDataAndSignsOut() = runBlocking {
        val email = TestBackend.email()
        val person = Person(TestBackend.signIn(email))
        // Adds a word so that a user_words row exists for the deletion to remove.
        person.words.addWord(term("en", "water"), "for the test")
        person.account.deleteAccount()
        assertNull(person.client.auth.currentUserOrNull())
        server.store.tx {
            assertNull(byId("profiles", person.id))
            assertTrue(where("user_words") { it["user_id"] == person.id }.isEmpty())
        }
        // The address can sign up again, as a new account.
        assertNotEquals(person.id, TestBackend.signIn(email).ownUserId())
    }

    private suspend fun expectInvalidCode(block: suspend () -> Unit) {
        // Requires exactly AppError.InvalidCode. A success gives null and fails the assertion, and
        // so does any other error.
        assertEquals(AppError.InvalidCode, runCatching { block() }.exceptionOrNull())
    }
}

package com.lorvinor.wordmate.domain

import kotlinx.coroutines.flow.Flow

/**
 * Account surface: email-code auth, session, profile/onboarding,
 * device registration and account deletion.
 */
interface AccountService {
    /** Emits the user id of the active session (null = signed out). */
    val sessionUserIds: Flow<String?>

    /**
     * Sends a code to this email; verify must then be given the same email.
     */
    suspend fun sendCode(email: String)
    suspend fun verify(email: String, code: String)
    suspend fun signOut()

    /** Null when the user has no profile row yet. */
    suspend fun fetchProfile(userId: String): Profile?
    suspend fun updateProfile(update: ProfileUpdate): Profile
    suspend fun completeOnboarding(draft: OnboardingDraft, timezone: String, uiLang: String): Profile

    /** Registers this device's token together with its locale. */
    suspend fun registerDevice(token: String, locale: String)
    /** Removes this device's token. */
    suspend fun unregisterDevice(token: String)

    /**
     * Takes no user id, so it acts on the account of the active session.
     */
    suspend fun deleteAccount()
}

/*
 * Stands in for the account backend in previews. Calls that would reach a server return at once,
 * and profile reads return the shared sample profile.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.AccountService
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.Profile
import com.lorvinor.wordmate.domain.ProfileUpdate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** No-op AccountService for previews. */
object PreviewAccountService : AccountService {
    override suspend fun sendCode(email: String) = Unit
    override suspend fun verify(email: String, code: String) = Unit
    override suspend fun fetchProfile(userId: String): Profile? = sampleProfile
    /**
     * Always throws AppError.Unknown, so previews show the failure path.
     */
    override suspend fun completeOnboarding(
        draft: OnboardingDraft,
        timezone: String,
        uiLang: String,
    ): Profile = throw AppError.Unknown
    /**
     * Only the daily goal is applied; a null goal keeps the sample's value.
     */
    override suspend fun updateProfile(update: ProfileUpdate): Profile =
        sampleProfile.copy(dailyGoal = update.dailyGoal ?: sampleProfile.dailyGoal)
    override suspend fun deleteAccount() = Unit
    override suspend fun signOut() = Unit
    /**
     * Completes without emitting, so no user id ever appears.
     */
    override val sessionUserIds: Flow<String?> = emptyFlow()
    override suspend fun registerDevice(token: String, locale: String) = Unit
    override suspend fun unregisterDevice(token: String) = Unit
}

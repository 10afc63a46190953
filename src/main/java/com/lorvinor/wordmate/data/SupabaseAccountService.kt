/*
 * Wraps Supabase Auth, Postgrest and Edge Functions in the app's account operations: email code
 * sign-in, a stream of the signed-in user id, profile reads and writes, account deletion and push
 * device registration. Each remote call runs inside mapErrors. The one exception is the local
 * sign-out after deletion, whose failure is swallowed. The profile table is read directly, but
 * every write goes through a named RPC that takes p_-prefixed parameters and, for profiles,
 * returns the updated Profile row.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.AccountService
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.Profile
import com.lorvinor.wordmate.domain.ProfileUpdate
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.SignOutScope
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject

/**
 * Real [AccountService] backed by Supabase Auth, Postgrest and Edge Functions.
 */
class SupabaseAccountService @Inject constructor(
    private val client: SupabaseClient,
) : AccountService {

    /**
     * User ids of resolved auth-state changes (null when signed out), de-duplicated so that
     * token refreshes for the same user emit nothing new. Every caller shares one flow instance.
     */
    override val sessionUserIds: Flow<String?> = client.auth.sessionStatus
        .filter { it is SessionStatus.Authenticated || it is SessionStatus.NotAuthenticated }
        .map { (it as? SessionStatus.Authenticated)?.session?.user?.id }
        .distinctUntilChanged()

    /**
     * Because createUser is true, an email with no account gets one when the code is sent, so
     * sign-up and sign-in share this path.
     */
    override suspend fun sendCode(email: String) = mapErrors {
        client.auth.signInWith(OTP) {
            this.email = email
            createUser = true
        }
    }

    /**
     * Written as a block body so that verify returns Unit whatever mapErrors yields. On success
     * the auth plugin's session status changes, which reaches callers through sessionUserIds.
     */
    override suspend fun verify(email: String, code: String) {
        mapErrors {
            client.auth.verifyEmailOtp(type = OtpType.Email.EMAIL, email = email, token = code)
        }
    }

    override suspend fun fetchProfile(userId: String): Profile? = mapErrors {
        // If no row matches, the result is null, which the caller treats as not onboarded.
        client.postgrest["profiles"].select(Columns.ALL) {
            filter { eq("id", userId) }
        }.decodeList<Profile>().firstOrNull()
    }

    override suspend fun completeOnboarding(
        draft: OnboardingDraft,
        timezone: String,
        uiLang: String,
    ): Profile {
        // A missing language throws AppError.Unknown before any request is made, so the RPC never
        // receives a partial draft.
        val nativeLang = draft.nativeLang ?: throw AppError.Unknown
        val targetLang = draft.targetLang ?: throw AppError.Unknown
        val params = buildJsonObject {
            put("p_display_name", draft.trimmedName)
            put("p_native_lang", nativeLang)
            put("p_target_lang", targetLang)
            // The level is sent as its wire value rather than as the enum itself.
            put("p_level", draft.level.wire)
            put("p_daily_goal", draft.dailyGoal)
            put("p_timezone", timezone)
            put("p_ui_lang", uiLang)
        }
        return mapErrors { client.postgrest.rpc("complete_onboarding", params).decodeAs<Profile>() }
    }

    override suspend fun updateProfile(update: ProfileUpdate): Profile {
        // Only non-null fields are put, so a field left null is absent from the call. For example,
        // an update carrying only dailyGoal = 10 sends {"p_daily_goal": 10}, and an update with
        // every field null sends an empty object.
        val params = buildJsonObject {
            update.displayName?.let { put("p_display_name", it) }
            update.uiLang?.let { put("p_ui_lang", it) }
            update.timezone?.let { put("p_timezone", it) }
            update.dailyGoal?.let { put("p_daily_goal", it) }
            update.reminderTime?.let { put("p_reminder_time", it) }
        }
        return mapErrors { client.postgrest.rpc("update_profile", params).decodeAs<Profile>() }
    }

    /**
     * The server-side delete runs first. If the invoke throws, the local sign-out is never reached
     * and the session stays in place.
     */
    override suspend fun deleteAccount() {
        // Edge Function failures are mapped like every other call.
        mapErrors { client.functions.invoke("delete-account") }
        // The account is already gone server-side, so a failing local sign-out is ignored.
        runCatching { client.auth.signOut(scope = SignOutScope.LOCAL) }
    }

    /**
     * Unlike the sign-out inside deleteAccount, a failure here goes through mapErrors instead of
     * being ignored.
     */
    override suspend fun signOut() = mapErrors { client.auth.signOut() }

    /**
     * The platform is always "android"; the token and locale are passed through unchanged.
     */
    override suspend fun registerDevice(token: String, locale: String) {
        mapErrors {
            client.postgrest.rpc("register_device", buildJsonObject {
                put("p_platform", "android")
                put("p_token", token)
                put("p_locale", locale)
            })
        }
    }

    /**
     * The token alone identifies which registration to remove.
     */
    override suspend fun unregisterDevice(token: String) {
        mapErrors {
            client.postgrest.rpc("unregister_device", buildJsonObject { put("p_token", token) })
        }
    }
}

package com.lorvinor.wordmate

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvinor.wordmate.domain.AccountService
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.EmailAddress
import com.lorvinor.wordmate.domain.InviteCode
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.Profile
import com.lorvinor.wordmate.domain.ProfileUpdate
import com.lorvinor.wordmate.domain.SupabaseConfig
import com.lorvinor.wordmate.domain.WordsService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AppViewModel @Inject constructor(
    private val service: AccountService,
    private val device: DeviceInfo,
    val words: WordsService,
    config: SupabaseConfig,
    private val push: PushTokens = NoPushTokens,
) : ViewModel() {

    private val _phase = MutableStateFlow<AppPhase>(AppPhase.Loading)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()

    val otpLength: Int = config.otpLength

    /** Invite code carried by an inbound link. */
    val pendingInviteCode = MutableStateFlow<String?>(null)

    /** Raw `kind` from a tapped notification. Null when no tap is pending. */
    val pendingPushKind = MutableStateFlow<String?>(null)

    /** True once push is registered for this session. */
    private val _pushActive = MutableStateFlow(false)
    val pushActive: StateFlow<Boolean> = _pushActive.asStateFlow()

    /** Last successfully registered token together with the UI language,
     * as `token|lang`; the token is re-sent when either half changes. */
    private var registeredPush: String? = null

    val profile: Profile?
        get() = (_phase.value as? AppPhase.Ready)?.profile

    private var started = false

    /** Launch the session observer only once; a second collector would
     * process every session change twice. */
    fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            service.sessionUserIds.collect { sessionChanged(it) }
        }
    }

    suspend fun sessionChanged(userId: String?) {
        if (userId == null) {
            _phase.value = AppPhase.SignedOut
            return
        }
        try {
            // A user with no profile row yet has not onboarded.
            var profile = service.fetchProfile(userId) ?: run {
                _phase.value = AppPhase.Onboarding
                return
            }
            // Keep the stored device fields current. Best-effort — a failed
            // sync must never block the session.
            if (profile.isOnboarded) {
                val update = ProfileUpdate.deviceSync(profile, device.timezone, device.uiLang)
                if (update != null) {
                    runCatching { profile = service.updateProfile(update) }
                }
            }
            // registerPush only launches a coroutine, so the phase becomes Ready without waiting
            // for registration.
            _phase.value = if (profile.isOnboarded) {
                registerPush()
                AppPhase.Ready(profile)
            } else {
                AppPhase.Onboarding
            }
        } catch (_: AppError) {
            // Only fetchProfile can throw here, because a failed device sync is swallowed above; a
            // profile that can't be fetched is treated as not onboarded.
            _phase.value = AppPhase.Onboarding
        }
    }

    // -- Actions throw their failures to the caller --

    suspend fun sendCode(email: String) {
        val normalized = email.trim().lowercase()
        if (!EmailAddress.isPlausible(normalized)) throw AppError.InvalidEmail
        service.sendCode(normalized)
    }

    suspend fun verify(email: String, code: String) {
        // Users paste codes with spaces/dashes; accept 6–10 digits rather
        // than assuming 6.
        val digits = code.filter(Char::isDigit)
        // "123-456" becomes "123456", six digits, which passes.
        if (digits.length !in 6..10) throw AppError.InvalidCode
        // Lowercasing and trimming here must match sendCode, or the code would be checked against
        // a different address.
        service.verify(email.trim().lowercase(), digits)
    }

    suspend fun completeOnboarding(draft: OnboardingDraft) {
        // If this throws, the phase, word seeding and push are left untouched.
        val profile = service.completeOnboarding(draft, device.timezone, device.uiLang)
        // Seed a few words for the chosen topic. Best-effort.
        draft.topicId?.let { runCatching { words.addTopicWords(it, limit = OnboardingDraft.STARTER_WORD_COUNT) } }
        registerPush()
        _phase.value = AppPhase.Ready(profile)
    }

    /** Re-register push while signed in. Skipped when both the token and
     * the language are unchanged, so a repeated call costs nothing. */
    fun refreshPush() {
        if (_phase.value is AppPhase.Ready) registerPush()
    }

    private fun registerPush() {
        viewModelScope.launch {
            runCatching {
                // With no token, pushActive stays false and nothing is recorded.
                val token = push.current() ?: return@runCatching
                // Skip only when both halves are unchanged — a refresh with a
                // new language must still reach the server.
                val key = "$token|${device.uiLang}"
                if (key == registeredPush) return@runCatching
                service.registerDevice(token, device.uiLang)
                // Set only after the server call succeeds, so a failed registration is retried on
                // the next call.
                registeredPush = key
                _pushActive.value = true
            }
        }
    }

    suspend fun updateProfile(update: ProfileUpdate) {
        // An empty update makes no server call and leaves the phase as it is.
        if (update.isEmpty) return
        val profile = service.updateProfile(update)
        // Moves the phase to Ready even if it was not Ready before.
        _phase.value = AppPhase.Ready(profile)
    }

    suspend fun deleteAccount() {
        service.deleteAccount()
        // Cleared as at sign-out, so the next account on this device registers again.
        registeredPush = null
        _pushActive.value = false
    }

    /** Route an inbound invite link. Returns whether it was one of ours. */
    fun handleLink(scheme: String?, host: String?, pathSegments: List<String>): Boolean {
        val code = InviteCode.fromUri(scheme, host, pathSegments) ?: return false
        // A newer link replaces any code that has not been consumed yet.
        pendingInviteCode.value = code
        return true
    }

    /** Stash a tapped push's kind for later consumption. Null kinds ignored. */
    fun handlePush(kind: String?) {
        // The latest tap replaces any earlier pending kind.
        if (kind != null) pendingPushKind.value = kind
    }

    fun signOut() {
        viewModelScope.launch {
            // Drop the device row while still authenticated, then end
            // the session.
            runCatching { push.current()?.let { service.unregisterDevice(it) } }
            // Cleared so the next sign-in registers again, even with the same token and language.
            registeredPush = null
            _pushActive.value = false
            // A failed sign-out is swallowed; the phase changes only when sessionUserIds emits
            // null.
            runCatching { service.signOut() }
        }
    }
}

package com.lorvinor.wordmate.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.domain.VoiceKind
import com.lorvinor.wordmate.domain.VoiceService
import com.lorvinor.wordmate.domain.WordVoice
import com.lorvinor.wordmate.ui.voice.Recording
import com.lorvinor.wordmate.ui.voice.VoicePlayer
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class VoiceViewModel @Inject constructor(
  val service: VoiceService,
  @ApplicationContext private val context: Context,
) : ViewModel() {

  /** A partner for whom we can ask or offer a voice message. */
  data class Partner(val pairId: String, val name: String)

  data class State(
    // Who you can send to.
    val partners: List<Partner> = emptyList(),
    /** Have *you* accepted the feature yourself (per account)? The opt-in gate. */
    val hasConsent: Boolean = false,
  )

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state.asStateFlow()

  var me: String = ""
    private set
  private fun prefs() = context.getSharedPreferences("voice", Context.MODE_PRIVATE)

  /** Bind to the signed-in user; restores per-account consent. */
  fun configure(me: String) {
    this.me = me
    // An account never stored reads as false.
    _state.update { it.copy(hasConsent = prefs().getBoolean("consent.$me", false)) }
  }

  /** Replaces the partners offered for sending. */
  fun setPartners(partners: List<Partner>) {
    _state.update { it.copy(partners = partners) }
  }

  suspend fun consent() {
    // The server call runs first. If it throws, the stored flag and state are not changed.
    service.consent()
    // The key includes me, so configure must run first for the flag to land on the right account.
    prefs().edit().putBoolean("consent.$me", true).apply()
    _state.update { it.copy(hasConsent = true) }
  }

  /** Ask a partner to say/spell a word. */
  @Throws(AppError.Server::class)
  suspend fun ask(partner: Partner, recording: Recording, term: Term) =
    guarded { VoiceSender(service).send(recording, pairId = partner.pairId, termId = term.id, kind = VoiceKind.Check) }

  /** Attach your recorded pronunciation to a word (a share is the carrier). */
  @Throws(AppError.Server::class)
  suspend fun attach(recording: Recording, shareId: String, pairId: String, term: Term) =
    guarded { VoiceSender(service).send(recording, pairId = pairId, termId = term.id, kind = VoiceKind.Share, shareId = shareId) }

  suspend fun delete(clip: WordVoice) {
    service.delete(clip.id)
  }

  suspend fun wordVoices(term: Term): List<WordVoice> = try {
    service.wordVoices(term.id)
  } catch (_: Throwable) {
    // Any failure gives an empty list, the same as a word with no clips.
    emptyList()
  }

  /** Fetch + play/toggle a clip. */
  fun play(path: String) {
    VoicePlayer.toggle(context, path) { service.download(path) }
  }

  /** Run an upload, reverting our per-account consent flag if the server says it's
   *  missing. Rethrows so the caller can still surface it. */
  @Throws(AppError.Server::class)
  private suspend fun guarded(action: suspend () -> String) {
    try {
      // The String the action returns is dropped, so ask and attach return Unit.
      action()
    } catch (e: AppError.Server) {
      // Only this code clears consent. Other server errors leave the stored flag and state as they
      // were.
      if (e.code == "voice_consent_required") {
        prefs().edit().putBoolean("consent.$me", false).apply()
        _state.update { it.copy(hasConsent = false) }
      }
      // Rethrown after the flag is cleared, so callers still see the error. Errors other than
      // AppError.Server pass through untouched.
      throw e
    }
  }
}

package com.lorvinor.wordmate.vm

import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.InboxService
import com.lorvinor.wordmate.domain.QuizDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State of one quiz draft for a pair: load, reroll, remove a question, send, or discard.
 * Only one of load, reroll, remove and send runs at a time; [State.busy] gates them all.
 *
 * [discardIfUnsent] is not called automatically; the caller releases an unsent draft
 * explicitly.
 */
class QuizDraftModel(
  val pairId: String,
  private val inbox: InboxService,
) {
  /** What the in-flight call is doing. */
  enum class Action { Loading, Reroll, Remove, Send }

  data class State(
    /** Null until the first draft lands. */
    val draft: QuizDraft? = null,
    val busy: Action? = null,
    /** Message key of the last load, reroll, remove or send that failed. */
    val errorKey: String? = null,
    /** True once the draft has been sent as a quiz. */
    val sent: Boolean = false,
  )

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state.asStateFlow()

  /** Loads the first draft for [pairId]. */
  suspend fun start() = run(Action.Loading) { inbox.draftQuiz(pairId) }

  suspend fun reroll() {
    val current = _state.value.draft ?: return
    run(Action.Reroll) { inbox.rerollQuiz(current.id) }
  }

  suspend fun remove(index: Int) {
    val current = _state.value.draft ?: return
    // Out-of-range indices or a draft that disallows removal are ignored silently, with no
    // errorKey set.
    if (!current.canRemove || index !in current.questions.indices) return
    run(Action.Remove) { inbox.removeQuizQuestion(current.id, index) }
  }

  /** Sends the draft; returns the resulting quiz id, or null if nothing was sent. */
  suspend fun send(): Int? {
    val s = _state.value
    val current = s.draft ?: return null
    if (s.busy != null) return null // only one call in flight at a time
    _state.update { it.copy(busy = Action.Send, errorKey = null) }
    return try {
      val quizId = inbox.sendQuiz(current.id)
      // Marking sent makes every later discardIfUnsent call a no-op.
      _state.update { it.copy(sent = true) }
      quizId
    } catch (e: AppError) {
      // Only AppError becomes errorKey; other exceptions propagate after finally clears busy.
      _state.update { it.copy(errorKey = e.messageKey) }
      null
    } finally {
      // Clear the busy flag on every exit.
      _state.update { it.copy(busy = null) }
    }
  }

  /**
   * Discards the draft unless it has already been sent. Failures are ignored.
   */
  suspend fun discardIfUnsent() {
    val s = _state.value
    val current = s.draft ?: return
    if (s.sent) return
    // Failures are swallowed; state is not changed either way.
    runCatching { inbox.discardQuiz(current.id) }
  }

  private suspend fun run(action: Action, call: suspend () -> QuizDraft) {
    // A call made while another is in flight is dropped, not queued, and sets no errorKey.
    if (_state.value.busy != null) return
    // Clearing errorKey here means it only ever reflects the most recent attempt.
    _state.update { it.copy(busy = action, errorKey = null) }
    try {
      val drafted = call()
      // On failure the previous draft is kept, so a failed reroll or remove leaves the last good
      // draft in place.
      _state.update { it.copy(draft = drafted) }
    } catch (e: AppError) {
      _state.update { it.copy(errorKey = e.messageKey) }
    } finally {
      _state.update { it.copy(busy = null) }
    }
  }
}

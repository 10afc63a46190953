/*
 * Builds a quiz draft for the pair from the inbox and starts it, then publishes the draft only if
 * starting produced one and otherwise reports the draft's error key.
 */
package com.lorvinor.wordmate.ui.pairs

import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.QuizDraftModel

internal suspend fun startQuiz(
    pair: PairSummary,
    inbox: InboxViewModel,
    quizDraftState: MutableState<QuizDraftModel?>,
    errorKeyState: MutableState<String?>,
    quizzingState: MutableState<Boolean>,
) {
    val draft = QuizDraftModel(pair.id, inbox.inbox)
    draft.start()
    if (draft.state.value.draft != null) {
        quizDraftState.value = draft
    } else {
        errorKeyState.value = draft.state.value.errorKey
    }
    // Cleared in both branches.
    quizzingState.value = false
}

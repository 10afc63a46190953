package com.lorvinor.wordmate.ui.inbox

import androidx.compose.runtime.MutableState

// Stores the given result as the one to show.
internal class OpenResultAction(
    private val result: com.lorvinor.wordmate.domain.QuizResult,
    private val openResult: MutableState<com.lorvinor.wordmate.domain.QuizResult?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state value makes every reader of it recompose with this result.
        openResult.value = result
    }
}

package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.vm.StudyViewModel

/**
 * Does nothing when nothing is held.
 */
internal fun flush(held: MutableState<Held?>, study: StudyViewModel) {
    held.value?.let { (rating, elapsed) ->
        study.answer(rating, elapsed)
        // Clearing after answering makes a second flush a no-op, never answering twice.
        held.value = null
    }
}

// Commits any held answer when the effect leaves the composition.
private fun DisposableEffectScope.flushOnDispose(
    held: MutableState<Held?>,
    study: StudyViewModel,
): DisposableEffectResult = onDispose { flush(held, study) }

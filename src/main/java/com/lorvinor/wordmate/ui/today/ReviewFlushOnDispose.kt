package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.vm.StudyViewModel

/**
 * Does nothing when nothing is held.
 */
internal fun flush(held: MutableState<Held?>, study: StudyViewModel) {
    held.value?.let { kept ->
        study.recordLater(kept.review, kept.card)
        // Clearing after recording makes a second flush a no-op, never recording twice.
        held.value = null
    }
}

// Commits any held answer when the effect leaves the composition.
internal fun DisposableEffectScope.flushOnDispose(
    held: MutableState<Held?>,
    study: StudyViewModel,
): DisposableEffectResult = onDispose { flush(held, study) }

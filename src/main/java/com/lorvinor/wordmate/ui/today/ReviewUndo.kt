package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.domain.ReviewSession

internal fun undo(
    held: MutableState<Held?>,
    session: MutableState<ReviewSession?>,
    tick: MutableIntState,
) {
    // Drops the held answer without committing it, then steps back to the session kept with it.
    val before = held.value?.before
    held.value = null
    if (before != null) session.value = before
    // Bumping tick lets readers keyed on it refresh.
    tick.intValue++
}

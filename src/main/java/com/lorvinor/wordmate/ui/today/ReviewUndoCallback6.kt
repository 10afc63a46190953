package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.domain.ReviewSession

private fun undo(
    held: MutableState<Held?>,
    session: MutableState<ReviewSession>,
    tick: MutableIntState,
) {
    // Drops the held answer without committing it, then steps back.
    held.value = null
    session.value = session.value.undo()
    // Bumping tick lets readers keyed on it refresh.
    tick.intValue++
}

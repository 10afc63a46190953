package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.ReviewSession

/**
 * Forwards to undo exactly like ReviewUndoAction, with the captured held, session and tick.
 */
private class ReviewUndoAction2(
    private val held: MutableState<Held?>,
    private val session: MutableState<ReviewSession?>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        undo(held, session, tick)
    }
}

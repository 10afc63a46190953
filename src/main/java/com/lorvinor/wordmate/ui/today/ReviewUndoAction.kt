/*
 * Packages the held item, session and tick state as a no-argument function that runs the shared
 * undo routine.
 */
package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.ReviewSession

internal class ReviewUndoAction(
    private val held: MutableState<Held?>,
    private val session: MutableState<ReviewSession?>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same captured state objects to the top-level undo function.
        undo(held, session, tick)
    }
}

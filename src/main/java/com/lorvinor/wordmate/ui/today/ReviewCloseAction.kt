/*
 * Packages the close callback and the review state it needs as a plain no-argument function, so
 * callers can run it without passing arguments.
 */
package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.vm.StudyViewModel

internal class ReviewCloseAction(
    private val onClose: () -> Unit,
    private val committing: MutableState<Rating?>,
    private val held: MutableState<Held?>,
    private val study: StudyViewModel,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same captured state objects to the top-level close function.
        close(onClose, committing, held, study)
    }
}

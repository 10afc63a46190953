/*
 * Closes the review, first recording any held answer through flush unless a rating commit is in
 * progress.
 */
package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.vm.StudyViewModel

internal fun close(
    onClose: () -> Unit,
    committing: MutableState<Rating?>,
    held: MutableState<Held?>,
    study: StudyViewModel,
) {
    if (committing.value == null) flush(held, study)
    onClose()
}

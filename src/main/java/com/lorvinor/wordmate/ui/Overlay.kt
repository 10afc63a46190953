/*
 * A closed set of four overlay kinds, so a when over it must handle each one, and three of them
 * carry a payload.
 */
package com.lorvinor.wordmate.ui

import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.domain.ReviewSession
import com.lorvinor.wordmate.vm.VocabTestMode

internal sealed interface Overlay {
    /**
     * Has no data, so every reference is the same instance.
     */
    data object Settings : Overlay
    data class Test(val mode: VocabTestMode) : Overlay
    data class Quiz(val quiz: IncomingQuiz) : Overlay
    data class Review(val session: ReviewSession) : Overlay
}

/*
 * Bundles six captured values with a call to finish, so that call can be handed to anything
 * expecting a plain () -> Unit.
 */
package com.lorvinor.wordmate.ui.onboarding

// Forwards to the onboarding screen's finish handler.
internal class OnboardingFinishAction(
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val errorRes: androidx.compose.runtime.MutableState<Int?>,
    private val viewModel: com.lorvinor.wordmate.AppViewModel,
    private val draft: androidx.compose.runtime.MutableState<com.lorvinor.wordmate.domain.OnboardingDraft>,
) : () -> Unit {
    override fun invoke() {
        // Each captured value is passed through unchanged, and the holder keeps no state of its
        // own.
        finish(context, scope, busy, errorRes, viewModel, draft)
    }
}

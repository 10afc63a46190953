package com.lorvinor.wordmate.ui.lessons

// Forwards to the vocab test screen's finish handler.
internal class VocabTestFinishAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val mode: com.lorvinor.wordmate.vm.VocabTestMode,
    private val lessons: com.lorvinor.wordmate.vm.LessonsViewModel,
    private val placement: com.lorvinor.wordmate.domain.PlacementTest,
    private val onFinish: suspend () -> Unit,
    private val checkpoint: androidx.compose.runtime.MutableState<com.lorvinor.wordmate.domain.CheckpointTest?>,
    private val onClose: () -> Unit,
) : () -> Unit {
    /**
     * Passes the MutableState holders themselves, not their current values, so finish sees saving,
     * error and checkpoint as they stand when the action runs.
     */
    override fun invoke() {
        finish(scope, saving, error, mode, lessons, placement, onFinish, checkpoint, onClose)
    }
}

package com.lorvinor.wordmate.ui.voice

import androidx.compose.runtime.DisposableEffectResult

// Stops playback and discards an in-progress/unsaved clip when the composable
// leaves composition, so record state never outlives the view.
internal class RecorderDisposable(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        // Playback stops before discard() deletes a clip that may be playing.
        VoicePlayer.stop()
        recorder.discard()
    }
}

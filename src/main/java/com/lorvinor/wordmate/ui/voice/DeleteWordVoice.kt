package com.lorvinor.wordmate.ui.voice

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.domain.WordVoice
import com.lorvinor.wordmate.vm.VoiceViewModel

/// Stops playback, deletes one voice clip, reloads the word's list and clears
/// the deleting marker.
internal suspend fun deleteWordVoice(
    model: VoiceViewModel, term: Term, voice: WordVoice,
    voices: MutableState<List<WordVoice>>, deleting: MutableState<String?>
) {
    VoicePlayer.stop()
    // A failed delete is ignored; the list is reloaded from the model either way.
    runCatching { model.delete(voice) }
    voices.value = model.wordVoices(term)
    deleting.value = null
}

package com.lorvinor.wordmate.ui.voice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.lorvinor.wordmate.vm.VoiceViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Remembers a voice action the user attempted before granting consent. */
class ConsentGate {
    /**
     * Backed by Compose state, so setting or clearing it recomposes readers.
     */
    var pending: (suspend () -> Unit)? by mutableStateOf(null)

    /** Runs [action] now, or stores it for after consent if voice is ready but consent is missing. */
    fun run(voice: VoiceViewModel?, hasConsent: Boolean, scope: CoroutineScope, action: suspend () -> Unit) {
        // With no voice model the action runs at once, even without consent. A new pending action
        // replaces any earlier one, so only the latest is kept.
        if (voice != null && !hasConsent) pending = action else scope.launch { action() }
    }
}

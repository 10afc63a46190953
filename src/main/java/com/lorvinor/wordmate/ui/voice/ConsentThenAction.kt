package com.lorvinor.wordmate.ui.voice

import com.lorvinor.wordmate.vm.VoiceViewModel

/// Records voice consent, then runs `action` only if that succeeded.
internal suspend fun consentThenAction(model: VoiceViewModel?, action: suspend () -> Unit) {
    if (model == null) return
    // Action runs only if consent did not throw; errors from action itself still propagate.
    if (runCatching { model.consent() }.isSuccess) action()
}

package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.domain.ShareMessage
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.voice.Recording
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.VoiceViewModel
import kotlin.coroutines.cancellation.CancellationException

suspend fun ColumnScope.sendWordSheetSend(
    errorKey: MutableState<String?>,
    sending: MutableState<Boolean>,
    model: InboxViewModel,
    pair: PairSummary,
    term: Term,
    recording: Recording?,
    voice: VoiceViewModel?,
    message: MutableState<String>,
    sent: MutableState<Boolean>,
    onSent: () -> Unit,
) {
    // Clears the previous error first, so a stale message never outlives a retry.
    errorKey.value = null
    sending.value = true
    runCatching {
        val quiz = model.inbox.sendWord(
            pair.id,
            term.id,
            ShareMessage.clean(message.value),
        )
        // Set before the voice attach, so sent stays true even when attaching then fails.
        sent.value = true
        // A voice recording is only attached when both the recording and the voice model exist.
        recording?.let { voice?.attach(it, quiz, pair.id, term) }
    }.onSuccess {
        onSent()
    }.onFailure {
        // A cancelled send (the sheet went away) stops here rather than showing an error.
        if (it is CancellationException) throw it
        errorKey.value = it.messageKey()
    }
    // Reached after either outcome, because runCatching stops failures from skipping this reset.
    sending.value = false
}

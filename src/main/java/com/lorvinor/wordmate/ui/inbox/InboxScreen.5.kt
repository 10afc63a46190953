/*
 * Drives the inbox's word-sending sheet. A single-line field edits the query, and the keyboard
 * search action calls lookUp, which enriches the word in a coroutine and writes the term, gloss,
 * error key and busy flag back into shared MutableState holders. The field and lookup must receive
 * the same holder objects so results show in the sheet. Confirming goes through a consent gate,
 * whose block runs the confirm action with the recorder's current recording.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Gloss
import com.lorvinor.wordmate.domain.ShareGloss
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.VoiceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the current value, so a call made during composition subscribes the caller to later
 * changes.
 */
private fun <T> readState(state: androidx.compose.runtime.State<T>): T = state.value

/**
 * Writes through the MutableState so that any composables reading it recompose.
 */
private fun <T> writeState(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

// Enriches the typed word for the partner and shows the resulting term and gloss.
private fun lookUp(
    target: String?,
    scope: CoroutineScope,
    looking: androidx.compose.runtime.MutableState<Boolean>,
    query: androidx.compose.runtime.MutableState<String>,
    errorKey: androidx.compose.runtime.MutableState<String?>,
    nativeLang: String,
    summary: com.lorvinor.wordmate.domain.PairSummary,
    model: InboxViewModel,
    selected: androidx.compose.runtime.MutableState<Term?>,
    selectedGloss: androidx.compose.runtime.MutableState<Gloss?>,
    sent: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Returns without work when there is no target language, a lookup is already running, or the
    // query is blank (for example "  "). The looking check stops repeated search presses from
    // starting overlapping requests.
    if (target == null || readState(looking) || readState(query).isBlank()) return
    // Clears the old error and sets the busy flag before launching, so both change right away
    // rather than when the coroutine starts.
    writeState(errorKey, null); writeState(looking, true)
    scope.launch {
        // Picks the explanation language from the target, the user's native language and the
        // partner's native language before enriching.
        val explained = ShareGloss.explainLang(target, nativeLang, summary.partner.nativeLang)
        // Reads the query again inside the coroutine and trims it, so "cat " is sent as "cat". On
        // success the new term and gloss replace the selection and sent resets so the new word can
        // be sent. Any thrown exception becomes a message key in errorKey.
        runCatching { model.words.enrich(readState(query).trim(), target, explained) }
            .onSuccess { r -> writeState(selected, r.term); writeState(selectedGloss, r.gloss); writeState(sent, false) }
            .onFailure { e -> writeState(errorKey, com.lorvinor.wordmate.ui.messageKey(e)) }
        // Runs after success or failure alike, which makes lookups possible again.
        writeState(looking, false)
    }
}

/**
 * Renders the query field: each keystroke writes into query, and the keyboard search action
 * triggers lookUp.
 */
@Composable
private fun sendWordSheetField(
    target: String?,
    scope: CoroutineScope,
    nativeLang: String,
    summary: com.lorvinor.wordmate.domain.PairSummary,
    model: InboxViewModel,
    query: androidx.compose.runtime.MutableState<String>,
    looking: androidx.compose.runtime.MutableState<Boolean>,
    errorKey: androidx.compose.runtime.MutableState<String?>,
    selected: androidx.compose.runtime.MutableState<Term?>,
    selectedGloss: androidx.compose.runtime.MutableState<Gloss?>,
    sent: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The search callback is remembered under target, scope, nativeLang, summary and model, so it
    // is rebuilt only when one of these changes. It captures the state holders by reference, so it
    // always reads their latest values. The placeholder is shown only while the query is empty,
    // and inner() then draws the editable text.
    BasicTextField(value = readState(query), onValueChange = { writeState(query, it) },
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
        singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = remember<KeyboardActionScope.() -> Unit>(target, scope, nativeLang, summary, model) {
            { lookUp(target, scope, looking, query, errorKey, nativeLang, summary, model, selected, selectedGloss, sent) }
        }),
        cursorBrush = SolidColor(Brand.violet),
        decorationBox = { inner -> if (readState(query).isEmpty()) Text(stringResource(R.string.add_word_placeholder), color = MaterialTheme.colorScheme.onSurfaceVariant); inner() })
}

@Suppress("LongParameterList")
private fun sendWordSheetConfirm(
    recorder: com.lorvinor.wordmate.ui.voice.VoiceRecorder,
    gate: com.lorvinor.wordmate.ui.voice.ConsentGate,
    voiceModel: VoiceViewModel,
    z: Boolean,
    scope: CoroutineScope,
    columnScope: ColumnScope,
    query: androidx.compose.runtime.MutableState<String>,
    looking: androidx.compose.runtime.MutableState<Boolean>,
    inboxModel: InboxViewModel,
    summary: com.lorvinor.wordmate.domain.PairSummary,
    term: Term?,
    sent: androidx.compose.runtime.MutableState<Boolean>,
    errorKey: androidx.compose.runtime.MutableState<String?>,
    onDone: () -> Unit
) {
    // Reads the recording once, so the gate flag and the confirm action see the same value.
    val recording = recorder.recording
    // The flag passed to the gate is true when z is set or no recording exists. The block runs the
    // confirm action in the caller's column scope and passes this recording as voiceManager.
    gate.run(voiceModel, z || recording == null, scope) {
        columnScope.sendWordSheetConfirmAction(
            query = query,
            looking = looking,
            model = inboxModel,
            summary = summary,
            term = term,
            voiceManager = recording,
            voiceModel = voiceModel,
            sent = sent,
            errorKey = errorKey,
            onDone = onDone
        )
    }
}

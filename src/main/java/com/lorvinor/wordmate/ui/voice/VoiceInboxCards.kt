/*
 * Renders two inbox cards for voice checks on a word: one where the user rates a partner's
 * recording, and one where the user sees the rating of their own recording. Both cards show the
 * same header and word block, built by CardHeader and WordLine. Clip playback goes through the
 * caller's play callback, with each recording's path. Rating is sent through InboxViewModel.rate,
 * and a result card is cleared through InboxViewModel.dismiss. Sending a reply clip passes through
 * a ConsentGate tied to the voice model's consent state before the rate call runs.
 */
package com.lorvinor.wordmate.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.VoiceInboxItem
import com.lorvinor.wordmate.domain.VoiceVerdict
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.design.Avatar
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.SpeakButton
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.textFor
import com.lorvinor.wordmate.vm.InboxViewModel

/**
 * Inbox cards for voice checks: answering a partner's voice check with one of the reactions and an optional
 * voice reply, and viewing the outcome of one's own check. The voice-consent prompt is handled locally with a
 * [ConsentGate] and [ConsentDialog].
 */
@Composable
fun VoiceCheckCard(item: VoiceInboxItem, model: InboxViewModel, play: (String) -> Unit) {
    val voiceModel = LocalVoice.current
    // This is false whenever LocalVoice provides no model, because the null-safe chain yields null
    // and only an explicit true counts as consent.
    val consented = voiceModel?.state?.collectAsStateWithLifecycle()?.value?.hasConsent == true
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recorder = rememberVoiceRecorder(item.id)
    val consentGate = remember { ConsentGate() }
    // The pick is keyed on item.id, so a card reused for a different inbox item starts with no
    // reaction selected.
    var pick by remember(item.id) { mutableStateOf<VoiceVerdict?>(null) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().glass().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CardHeader(item.fromName, stringResource(R.string.inbox_voice_check, item.fromName))

        item.message?.let { message ->
            Text(text = message,
                modifier = Modifier.background(Brand.violet.copy(alpha = 0.12f), RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 8.dp))
        }

        WordLine(item)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SpeakButton(item.termText, item.termLang)
            VoiceClipButton(stringResource(R.string.voice_partner, item.fromName), item.durationMs, item.path, Brand.coral) {
                play(item.path)
            }
        }

        // The three reactions; the selected one is filled with the brand gradient.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each VoiceVerdict entry gets one tile, and weight(1f) gives all tiles equal width in
            // the row.
            VoiceVerdict.entries.forEach { verdict ->
                val selected = pick == verdict
                // The fill modifier comes before clickable and padding, so the background or glass
                // shape covers the whole padded tile and the whole tile can be tapped.
                val fill = if (selected) Modifier.background(Brand.gradient, CircleShape) else Modifier.glass(shape = CircleShape)
                Text(
                    text = "${verdict.emoji} ${stringResource(verdict.titleRes)}",
                    modifier = Modifier.weight(1f).heightIn(min = 40.dp).then(fill)
                        .clickable { pick = verdict }.padding(vertical = 10.dp),
                    color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }

        RecorderControl(recorder, R.string.voice_reply)

        // Send is disabled until a reaction is picked; a reply clip is optional.
        PrimaryButton(stringResource(R.string.voice_send_rating), {
            // Returning early here guards the case where the click arrives with no pick, since the
            // button is also disabled while pick is null.
            val verdict = pick ?: return@PrimaryButton
            val reply = recorder.recording
            // The flag passed to the gate is true when consent is already held or when no reply
            // clip was recorded. For example, a text-free rating with no recording passes true
            // even without consent.
            consentGate.run(voiceModel, consented || reply == null, scope) {
                error = null; working = true
                // A successful send discards the recorded reply so the next rating starts clean. A
                // failure is turned into a readable message via messageKey and textFor. In both
                // cases working is reset afterwards.
                runCatching { model.rate(item, verdict, reply) }
                    .onSuccess { recorder.discard() }
                    .onFailure { error = context.textFor(it.messageKey()) }
                working = false
            }
        }, enabled = pick != null, loading = working)
        error?.let { Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }

    // The dialog sits outside the Column and shares the same consentGate instance that the send
    // button uses.
    ConsentDialog(consentGate, voiceModel)
}

@Composable
fun VoiceResultCard(item: VoiceInboxItem, model: InboxViewModel, play: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var working by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth().glass().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CardHeader(item.toName, stringResource(R.string.inbox_voice_result, item.toName))
        WordLine(item)

        item.verdict?.let { verdict ->
            Text(
                text = "${verdict.emoji} ${stringResource(verdict.titleRes)}",
                color = when (verdict) {
                    // The when must name every VoiceVerdict entry because it is used as an
                    // expression, so adding an entry requires a colour here.
                    VoiceVerdict.Good -> Color(0xFF30A46C); VoiceVerdict.Close -> Brand.violet; VoiceVerdict.Again -> Color(0xFFF76B15)
                },
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            VoiceClipButton(stringResource(R.string.voice_mine), item.durationMs, item.path) { play(item.path) }
            // Copying the nullable properties into locals lets the null check below apply to the
            // exact values passed to the button and the play call.
            val replyPath = item.replyPath
            val replyDuration = item.replyDurationMs
            // The partner's reply button appears only when both the path and the duration are
            // present. A path without a duration shows nothing.
            if (replyPath != null && replyDuration != null) {
                VoiceClipButton(stringResource(R.string.voice_partner, item.toName), replyDuration, replyPath, Brand.coral) {
                    play(replyPath)
                }
            }
        }

        // The working flag disables the button while dismiss runs. Any failure is swallowed by
        // runCatching and the button is enabled again.
        OutlinedButton(onClick = {
            working = true
            scope.launch { runCatching { model.dismiss(item) }; working = false }
        }, modifier = Modifier.fillMaxWidth(), enabled = !working, content = doneButtonText)
    }
}

@Composable
private fun CardHeader(name: String, title: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the first character is upper-cased, so "mira" gives "M". An empty name gives an
        // empty string, which ifEmpty replaces with "?".
        val letter = name.take(1).uppercase()
        Avatar(letter.ifEmpty { "?" }, size = 32)
        Text(title, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun WordLine(item: VoiceInboxItem) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            Text(text = item.termText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            item.pronunciation?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // A null or empty meanings list hides this line. Otherwise entries are joined with "; ",
        // so ["cat", "kitty"] shows "cat; kitty".
        item.meanings?.takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString("; "), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

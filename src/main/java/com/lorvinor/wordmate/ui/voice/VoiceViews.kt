/*
 * Compose views for recording a term's pronunciation, playing voice clips and sending a recording
 * to a partner. RecorderControl moves a VoiceRecorder through its Idle, Recording, Recorded and
 * Denied states and asks for the microphone permission when it is missing. PronunciationBar adds a
 * send button that uses the VoiceViewModel from LocalVoice, runs each send through a ConsentGate,
 * and shows ConsentDialog while that gate holds an action. WordVoicesSection loads the term's
 * voices once per term and shows the partner's clip and last verdict. It then lists the user's own
 * sent clips, each with a delete button. Clip buttons show their play state by comparing their key
 * with VoicePlayer.loading and VoicePlayer.playing.
 */
package com.lorvinor.wordmate.ui.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.domain.VoiceVerdict
import com.lorvinor.wordmate.domain.WordVoice
import com.lorvinor.wordmate.domain.lastRated
import com.lorvinor.wordmate.domain.mine
import com.lorvinor.wordmate.domain.partnerReading
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.textFor
import com.lorvinor.wordmate.ui.design.SpeakButton
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.vm.VoiceViewModel
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Defaults to null, so these views still compose without a provider; the partner, playback and
 * sent-clip parts then stay hidden.
 */
val LocalVoice = compositionLocalOf<VoiceViewModel?> { null }

// region Shared views

@Composable
fun VoiceClipButton(
    title: String,
    durationMs: Int,
    key: String,
    tint: Color = Brand.violet,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .background(tint.copy(alpha = 0.12f), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading is checked before playing, so a spinner wins if both fields equal this key;
        // otherwise a filled square marks the clip as playing and the play arrow marks it idle.
        when {
            VoicePlayer.loading == key ->
                CircularProgressIndicator(Modifier.size(14.dp), color = tint, strokeWidth = 2.dp)
            VoicePlayer.playing == key ->
                Box(Modifier.size(12.dp).background(tint))
            else -> Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        }
        Text(title, color = tint, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(
            formatDuration(durationMs),
            color = tint.copy(alpha = 0.7f),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Rounds milliseconds to whole seconds and shows at least one second, always after a fixed "0:".
 * For example, 2499 ms becomes 2.499, which rounds to 2 and gives "0:02". 400 ms rounds to 0 and
 * is raised to "0:01", and 1500 ms rounds up to "0:02".
 */
fun formatDuration(ms: Int): String = "0:%02d".format(max(1, (ms / 1000.0).roundToInt()))

@Composable
fun RecorderControl(recorder: VoiceRecorder, recordTitle: Int = R.string.voice_try) {
    val context = LocalContext.current
    // The permission callback finishes what begin() started: a grant starts recording, and a
    // refusal moves the recorder to Denied.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recorder.start() else recorder.denied()
    }
    // Stops any playback, then records at once if RECORD_AUDIO is already granted. Otherwise it
    // asks for the permission and leaves the start to the launcher callback above.
    fun begin() {
        VoicePlayer.stop()
        val allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (allowed) recorder.start() else mic.launch(Manifest.permission.RECORD_AUDIO)
    }
    when (val s = recorder.state) {
        VoiceRecorder.State.Idle -> Pill(
            stringResource(recordTitle), "🎙", Brand.violet.copy(alpha = 0.12f),
            Brand.violet,
        ) { begin() }
        // While recording, the red pill shows recorder.elapsed, and tapping it stops the
        // recording.
        VoiceRecorder.State.Recording -> Pill(
            stringResource(R.string.voice_recording, recorder.elapsed), "■",
            Color(0xFFE5484D), Color.White,
        ) { recorder.stop() }
        is VoiceRecorder.State.Recorded -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The key is the file's absolute path, so the spinner or stop square appears when
            // VoicePlayer reports that path for the file passed to toggle.
            VoiceClipButton(
                title = stringResource(R.string.voice_mine),
                durationMs = s.recording.durationMs,
                key = s.recording.file.absolutePath,
            ) { VoicePlayer.toggle(s.recording.file) }
            // Re-recording goes through begin(), so it stops playback and checks the permission
            // again just like the first recording.
            Box(
                Modifier
                    .size(36.dp)
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), CircleShape)
                    .clickable { begin() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = stringResource(R.string.voice_again),
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        // Denied shows only a note; this view offers no control to ask for the permission again.
        VoiceRecorder.State.Denied -> Text(
            "🎙 " + stringResource(R.string.voice_mic_denied),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Rounded clickable chip with a text icon and a title, used for the Idle and Recording states.
 */
@Composable
private fun Pill(title: String, icon: String, background: Color, contentColor: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .background(background, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, color = contentColor)
        Text(title, color = contentColor, fontWeight = FontWeight.SemiBold)
    }
}

/** A recorder remembered per [key], disposed when it leaves composition. */
@Composable
fun rememberVoiceRecorder(key: Any? = null): VoiceRecorder {
    val context = LocalContext.current
    // Uses the application context rather than the composing Activity's context, and a new key
    // builds a new recorder.
    val recorder = remember(key) { VoiceRecorder(context.applicationContext) }
    // Keyed on the recorder instance, so a key change disposes the old recorder through
    // RecorderDisposable before the new one is used.
    DisposableEffect(recorder) { RecorderDisposable(recorder) }
    return recorder
}

@Composable
fun ConsentDialog(gate: ConsentGate, model: VoiceViewModel?) {
    // Remembered before the early return, so closing the dialog does not cancel the consent and
    // the held action launched from it.
    val scope = rememberCoroutineScope()
    // Nothing is drawn while no action is pending; pending is captured here, so confirming can
    // clear the gate and still run the held action.
    val pending = gate.pending ?: return
    AlertDialog(
        onDismissRequest = { gate.pending = null },
        confirmButton = {
            TextButton(onClick = {
                gate.pending = null
                scope.launch { consentThenAction(model, pending) }
            }, content = agreeButtonText)
        },
        dismissButton = {
            TextButton(onClick = { gate.pending = null }, content = cancelButtonText)
        },
        title = consentTitle,
        text = consentBody,
    )
}

@Composable
fun PronunciationBar(term: Term, modifier: Modifier = Modifier) {
    val model = LocalVoice.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by term id, so moving to another term gives a fresh recorder and drops the previous
    // recording.
    val recorder = rememberVoiceRecorder(term.id)
    val gate = remember { ConsentGate() }
    // Null when no view model is provided, which leaves partners empty and hides the send button.
    val state = model?.state?.collectAsStateWithLifecycle()?.value

    // Keyed by term, and also cleared by the effect below whenever a new recording replaces the
    // old one, so "sent" never refers to an earlier clip.
    var sentTo by remember(term.id) { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    val recording = recorder.recording

    LaunchedEffect(recording) { sentTo = null }

    // Reads the recording at the moment of the call and does nothing without one. The send itself
    // runs only after the gate has consent, either already held or confirmed in the dialog.
    fun askPartner(partner: VoiceViewModel.Partner) {
        val rec = recorder.recording ?: return
        gate.run(model, state?.hasConsent == true, scope) {
            error = null
            sending = true
            // model!! holds here because the button that leads here appears only when partners is
            // non-empty, which needs a non-null state and so a model. Failures are caught so that
            // sending is reset on both paths.
            val sent = runCatching { model!!.ask(partner, rec, term) }
            if (sent.isSuccess) sentTo = partner.name
            // The caught failure is turned into a message key and then into localized text for the
            // error line below.
            sent.onFailure { error = context.textFor(it.messageKey()) }
            sending = false
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RecorderControl(recorder)

        val partners = state?.partners.orEmpty()
        // The send button shows only with a recording, before it has been sent, and when at least
        // one partner exists.
        if (recording != null && sentTo == null && partners.isNotEmpty()) {
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .background(Brand.gradient, CircleShape)
                        .clickable(enabled = !sending) {
                            // With exactly one partner a tap sends at once; with several it opens
                            // the menu anchored in the surrounding Box.
                            if (partners.size == 1) {
                                askPartner(partners[0])
                            } else {
                                menuOpen = true
                            }
                        }
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                    // The label names the partner when there is one, and uses an ellipsis when the
                    // menu must choose.
                    Text(
                        stringResource(
                            R.string.voice_ask,
                            if (partners.size == 1) partners[0].name else "…",
                        ),
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    partners.forEach { partner ->
                        DropdownMenuItem(
                            text = { Text(partner.name) },
                            onClick = {
                                menuOpen = false
                                askPartner(partner)
                            },
                        )
                    }
                }
            }
        }

        sentTo?.let { name ->
            Text("✓ " + stringResource(R.string.voice_sent, name), color = Color(0xFF30A46C), fontWeight = FontWeight.SemiBold)
        }
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Placed outside the Column and drawn only while the gate holds an action waiting for consent.
    ConsentDialog(gate, model)
}

// endregion

// region Word card section

@Composable
fun WordVoicesSection(term: Term) {
    val model = LocalVoice.current
    val scope = rememberCoroutineScope()
    // Both holders are kept as State objects, not only as delegates, so deleteWordVoice can read
    // and write them from its coroutine.
    val voicesState = remember(term.id) { mutableStateOf<List<WordVoice>>(emptyList()) }
    var voices by voicesState
    val deletingState = remember { mutableStateOf<String?>(null) }
    var deletingId by deletingState

    // Loads once per term id; without a model the list stays empty and nothing below is shown
    // except the speak button and the pronunciation bar.
    LaunchedEffect(term.id) { model?.let { voices = it.wordVoices(term) } }

    // An empty id stands for "no user" when there is no model, and it is passed on as-is to the
    // list helpers.
    val me = model?.me ?: ""
    val received = voices.partnerReading(me)
    val rated = voices.lastRated(me)

    Column(
        modifier = Modifier.fillMaxWidth().glass().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "〰 " + stringResource(R.string.voice_section),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SpeakButton(term.text, term.lang)
            // The partner's clip needs both a received voice and a model, since playback goes
            // through model.play.
            if (received != null && model != null) {
                VoiceClipButton(
                    title = stringResource(R.string.voice_partner, received.partnerName),
                    durationMs = received.durationMs,
                    key = received.path,
                    tint = Brand.coral,
                ) { model.play(received.path) }
            }
        }
        // Shown only when a last rated voice exists and carries a verdict; the verdict's emoji and
        // localized title fill the first placeholder and the partner's name fills the second.
        rated?.verdict?.let { verdict ->
            Text(
                stringResource(
                    R.string.voice_last_verdict,
                    "${verdict.emoji} ${stringResource(verdict.titleRes)}",
                    rated.partnerName,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        PronunciationBar(term)

        val myVoices = voices.mine(me)
        if (model != null && myVoices.isNotEmpty()) {
            HorizontalDivider()
            Text(
                stringResource(R.string.voice_yours),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            myVoices.forEach { voice ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    VoiceClipButton(
                        title = stringResource(R.string.voice_sent_to, voice.partnerName),
                        durationMs = voice.durationMs,
                        key = voice.path,
                    ) { model.play(voice.path) }
                    // The weighted spacer pushes the delete button to the row's end.
                    Spacer(Modifier.weight(1f))
                    // Only one deletion at a time: every delete button is disabled while
                    // deletingId is set. The id is set before the coroutine starts, so a quick
                    // second tap cannot start another deletion.
                    IconButton(
                        enabled = deletingId == null,
                        onClick = {
                            deletingId = voice.id
                            scope.launch { deleteWordVoice(model, term, voice, voicesState, deletingState) }
                        },
                        content = deleteIcon,
                    )
                }
            }
        }
    }
}

/**
 * Maps each verdict to its title resource; because when is used as an expression with no else,
 * every VoiceVerdict value needs a branch here.
 */
val VoiceVerdict.titleRes: Int
    get() = when (this) {
        VoiceVerdict.Good -> R.string.voice_verdict_good
        VoiceVerdict.Close -> R.string.voice_verdict_close
        VoiceVerdict.Again -> R.string.voice_verdict_again
    }

// endregion

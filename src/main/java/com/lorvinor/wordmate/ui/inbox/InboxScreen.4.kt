/*
 * Renders the inbox as two tabs, received and sent. Each tab lists conversation threads from the
 * view model, and the received tab also lists shared-word groups that can be added or skipped.
 * Switching tabs triggers the matching refresh on the view model. Tapping a conversation first
 * calls the view model's open with that peer and its messages. It then sets a saved flag that
 * swaps the whole screen for a thread view until back is pressed. If the view model no longer has
 * a current peer or sender, the flag is cleared and the list returns.
 */
package com.lorvinor.wordmate.ui.inbox

import android.icu.text.ListFormatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.SharedWordGroup
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.currentLocale
import com.lorvinor.wordmate.ui.design.Avatar
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.WordPreviewCard
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.voice.VoiceClipButton
import java.util.Locale

@Composable
fun InboxScreen(
    viewModel: InboxViewModel,
    initialTab: String = "received",
    onWordLearned: (String) -> Unit,
) {
    // Holds either "received" or "sent" and survives configuration changes, so a rotated screen
    // keeps its tab.
    var tab by rememberSaveable { mutableStateOf(initialTab) }
    val current = viewModel.current
    val sender = viewModel.sender
    var showThread by rememberSaveable { mutableStateOf(false) }
    // The thread view replaces the list entirely, and the early return keeps the list and its
    // effects out of composition meanwhile.
    if (showThread) {
        if (current != null && sender != null) {
            ThreadScreen(current, sender, viewModel.messages, viewModel.me, viewModel.error, viewModel::reply, viewModel::play, onBack = { showThread = false }, onWordLearned = onWordLearned)
        } else {
            // Without a current peer and sender there is nothing to show, so the flag is reset
            // here and the next recomposition draws the list.
            showThread = false
        }
        return
    }
    // Keyed on the peer id, so it re-checks whenever the opened peer changes and drops the thread
    // flag once the current conversation is cleared.
    LaunchedEffect(current?.peerId) { if (current == null) showThread = false }
    // Runs on first composition and again on every tab change, so each tab fetches its own data
    // when shown.
    LaunchedEffect(tab) { if (tab == "received") viewModel.refreshInbox() else viewModel.refreshSent() }
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(stringResource(R.string.inbox_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        WordmateInlineError(viewModel.error)
        Row(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TabButton(stringResource(R.string.for_you), tab == "received") { tab = "received" }
            TabButton(stringResource(R.string.from_you), tab == "sent") { tab = "sent" }
        }
        // The spinner appears only while the active tab is loading and nothing is listed yet, so
        // an existing list stays visible during a refresh.
        if ((if (tab == "received") viewModel.loadingInbox else viewModel.loadingSent) && viewModel.items.isEmpty()) {
            Box(Modifier.fillMaxHeight(.35f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (viewModel.items.isEmpty()) {
            EmptyState(stringResource(if (tab == "received") R.string.no_messages_yet else R.string.no_sent_yet))
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (tab == "received") {
                    // Shared-word groups exist only on the received tab and are placed above the
                    // message threads.
                    items(viewModel.sharedGroups) { group ->
                        SharedWordCard(group, viewModel.loadingRespond, viewModel::play, viewModel::respondToSharedGroup)
                    }
                }
                items(viewModel.messageThreads) { thread ->
                    val latest = thread.messages.last()
                    // On the sent tab the peer to open is the first other recipient, falling back
                    // to the thread's person when there are none.
                    val other = if (tab == "received") thread.person
                    else thread.otherRecipients.firstOrNull() ?: thread.person
                    val otherNames = if (tab == "received") {
                        thread.person
                    } else {
                        // Joins the recipients in locale style, so in English ["Ana", "Ben", "Cy"]
                        // becomes "Ana, Ben, and Cy". An empty list falls back to the person
                        // alone.
                        ListFormatter.getInstance(currentLocale()).format(thread.otherRecipients.ifEmpty { listOf(thread.person) })
                    }
                    val hasVoice = thread.messages.any { it.audioUrl != null }
                    // Sent previews are prefixed with the person's name, while received previews
                    // with a blank body fall back to a voice or shared-message label.
                    val messagePreview = if (tab == "sent") {
                        thread.person + ": " + thread.messages.firstOrNull()?.body.orEmpty()
                    } else {
                        thread.messages.firstOrNull()?.body.orEmpty()
                            .ifBlank { stringResource(if (hasVoice) R.string.voice_message else R.string.shared_message) }
                    }
                    ConversationCard(otherNames, messagePreview, thread.messages.size, hasVoice, latest.receivedAt, strongAccent = tab == "received") {
                        // open runs before the flag is set, so the view model's current peer is
                        // already in place when the thread branch is composed.
                        viewModel.open(MessagePeer(other.id, other.displayName, other.dialCode), thread.messages)
                        showThread = true
                    }
                }
            }
        }
    }
}

@Composable
private fun SharedWordCard(
    group: SharedWordGroup,
    busy: Boolean,
    play: (String) -> Unit,
    respond: (Boolean) -> Unit,
) {
    val senderNames = group.senderNames
    val locale = currentLocale()
    Column(
        Modifier.fillMaxWidth().glass().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Overlapping avatars for at most three senders
            Row(horizontalArrangement = Arrangement.spacedBy((-10).dp)) {
                // Shows at most three overlapping initials, each uppercased with the root locale,
                // and uses "?" when a name is empty.
                senderNames.take(3).forEach { name ->
                    Avatar(name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?", 32)
                }
            }
            // Joins all sender names, for example ["Ana", "Ben"] into "Ana and Ben" in English,
            // inside the localized "sent you" string.
            Text(
                stringResource(R.string.inbox_sent_you, ListFormatter.getInstance(locale).format(senderNames)),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                relative(group.latest),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Each entry is a name and body pair, and the name prefix is added only when the group has
        // more than one sender.
        group.messages.forEach { (name, body) ->
            Text(
                if (senderNames.size > 1) "$name: $body" else body,
                Modifier
                    .background(Brand.Violet.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        WordPreviewCard(group.term, group.gloss)
        // The voice row is left out entirely when the group has no clips.
        if (group.voices.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is a partner name and a clip, and the clip's path is what gets handed
                // to play.
                group.voices.forEach { (partner, voice) ->
                    VoiceClipButton(
                        stringResource(R.string.voice_partner, partner),
                        voice.durationMs,
                        voice.path,
                        Brand.Coral,
                        { play(voice.path) },
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Skip calls respond(false) and is disabled while a response is in flight. Add calls
            // respond(true) and shows its loading state instead.
            OutlinedButton(
                onClick = { respond(false) },
                modifier = Modifier.weight(1f).heightIn(min = 54.dp),
                enabled = !busy,
            ) {
                Text(stringResource(R.string.inbox_skip))
            }
            Box(Modifier.weight(1f)) {
                PrimaryButton(stringResource(R.string.inbox_add), { respond(true) }, loading = busy)
            }
        }
    }
}

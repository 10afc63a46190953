/*
 * Shows the inbox as two tabs. The Incoming tab lists voice notes, quizzes, quiz results and
 * shared word groups, and can filter the groups by sender. The Completed tab is handed to QuizTab.
 * Data comes from the view model's state flow, and user actions go back through view model calls
 * launched in a composition-bound coroutine scope. Local state holds the group being answered, the
 * sender filter, and an error key and toast that clear themselves after a delay. The voice
 * recorder and the toast overlay are drawn in a Box on top of the tabbed column.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.domain.QuizResult
import com.lorvinor.wordmate.domain.SharedWordGroup
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.FilterBar
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.voice.VoicePlayer
import com.lorvinor.wordmate.vm.InboxViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Author filter: shown when the inbox carries ≥2 distinct senders.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(
    vm: InboxViewModel,
    onWordAdded: () -> Unit,
    onQuizResponded: () -> Unit,
    onOpenQuiz: (IncomingQuiz) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ui by vm.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    val resources = LocalResources.current
    // Holds the id of the word group whose respond call is in flight, so only that card shows as
    // busy; null means none is.
    var busy by remember { mutableStateOf<String?>(null) }
    var errorKey by remember { mutableStateOf<String?>(null) }
    // null = All; word-group sender_ids / quiz from_user_id are Users ids.
    var senderFilter by remember { mutableStateOf<String?>(null) }
    var selectedResult by remember { mutableStateOf<QuizResult?>(null) }
    // Toggles playback of the voice note at the given path through the shared player.
    val playVoice: (String) -> Unit = remember(vm, context) {
        { path -> VoicePlayer.toggle(context, path) { vm.playbackError(path) } }
    }
    // True when the Quiz tab asked for the Completed sub-tab; read (once) to seed the local segment.
    val openCompleted = LocalOpenQuizCompleted.current
    // Index 0 is Incoming and 1 is Completed, matching the order of the tab list below; remember
    // has no key, so openCompleted only seeds the first value and later changes to it do not move
    // the tab.
    var segment by remember { mutableIntStateOf(if (openCompleted) 1 else 0) }
    // Keyed on Unit so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // Rebuilt on every new ui value. It collects all senderIds of every group plus each quiz
    // sender, keeps the first occurrence of each id, and pairs it with its display name, or a dash
    // if no name is known; groups [a,b] and [b] plus a quiz from c give a, b, c.
    val senderChips = remember(ui) {
        val s = ui
        (s.groups.flatMap { it.senderIds } + s.quizzes.map { it.from.id })
            .distinct().map { it to ui.displayNames.getOrElse(it) { "—" } }
    }

    // Restarts whenever errorKey changes, so a new error gets a fresh 4.5 second timer; the reset
    // to null relaunches the effect, which then does nothing.
    LaunchedEffect(errorKey) {
        if (errorKey != null) { delay(4500); errorKey = null }
    }
    // Transient confirmation toast.
    val toast = remember { mutableStateOf<String?>(null) }
    // Same pattern as the error: each new message restarts the 2.2 second timer before it hides.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(2200); toast.value = null } }

    // Accepts or declines a shared word group; an accepted group notifies the parent and shows a toast.
    fun respond(group: SharedWordGroup, accept: Boolean) {
        // Clears any old banner first so it is not shown next to the result of a new attempt.
        errorKey = null
        busy = group.id
        scope.launch {
            runCatching { vm.respond(group, accept) }
                .onSuccess {
                    if (accept) {
                        onWordAdded()
                        toast.value = resources.getString(R.string.inbox_added_toast)
                    }
                }
                .onFailure { errorKey = messageKey(it) }
            // Reached after both success and failure because runCatching catches the exception, so
            // the card always leaves its busy state.
            busy = null
        }
    }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            PrimaryTabRow(selectedTabIndex = segment) {
                listOf(R.string.inbox_segment_incoming, R.string.inbox_segment_completed).forEachIndexed { i, res ->
                    Tab(selected = segment == i, onClick = { segment = i }, text = { Text(stringResource(res)) })
                }
            }
            if (segment == 0) {
        LazyColumn(
            modifier = Modifier.padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keys carry a prefix per item kind so equal ids across kinds stay unique within the
            // one LazyColumn.
            items(ui.voiceItems, key = { "v${it.id}" }) { item ->
                voiceCard(item, vm, playVoice)
            }
            items(ui.quizzes, key = { "q${it.id}" }) { q ->
                quizCard(q, onOpenQuiz)
            }
            items(ui.results, key = { "r${it.id}" }) { r ->
                resultCard(r, onClick = { selectedResult = r })
            }
            // The bar appears only when two or more distinct senders exist; its leading null
            // option stands for All.
            if (senderChips.size > 1) item("senders") {
                val options = listOf<Pair<String?, String>>(null to stringResource(R.string.filter_all)) + senderChips
                FilterBar(options, senderFilter, { senderFilter = it })
            }
            // Only word groups are filtered; voice items, quizzes and results above are always
            // shown in full.
            val groups = ui.groups.filter { group ->
                val s = senderFilter
                // A group with several senders matches if the chosen sender is any one of them.
                s == null || s in group.senderIds
            }
            items(groups, key = { "w${it.id}" }) { group ->
                wordGroupCard(group, busy == group.id, playVoice, onRespond = { accept -> respond(group, accept) })
            }
            item { ErrorBanner(errorText(errorKey)) }
        }
            } else {
                // Only a change in the count of sent items changes the refreshKey value, not a
                // change in their contents.
                QuizTab(onSubmitted = onQuizResponded, refreshKey = ui.sent.size)
            }
        }
        if (segment == 0) {
        // The recorder is shown only on the Incoming tab, and each send passes the composition's
        // LocalContext to sendVoice.
        FloatingVoiceRecorder(
            onSend = { recipientId, file, consent, folderId -> vm.sendVoice(recipientId, file, consent, folderId, context) },
            originalRecipientId = null,
        )
        }
        // Overlay toast (transient, no layout shift).
        com.lorvinor.wordmate.ui.design.Toast(
            message = toast.value ?: "",
            visible = toast.value != null,
            modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 18.dp, vertical = 60.dp),
        )
    }
}

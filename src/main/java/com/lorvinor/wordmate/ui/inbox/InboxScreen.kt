/*
 * Renders the inbox of incoming quizzes, grouped by the person who sent them, from an
 * InboxViewModel's state. InboxScreen collects that state and asks the model to load once if it
 * has not loaded yet. It then shows only the title, an empty-state message with any error, or a
 * lazy list. The list narrows the shared words by the selected sender and two optional filters,
 * then emits a header and one IncomingRow per quiz for each name that listFragment yields.
 * Remembered local state holds the sender selection, the filters and the quiz result whose report
 * sheet is open; taps write to it and the next recomposition reacts.
 */
package com.lorvinor.wordmate.ui.inbox

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.domain.QuizResult
import com.lorvinor.wordmate.domain.senders
import com.lorvinor.wordmate.domain.sentBy
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.Toast
import com.lorvinor.wordmate.ui.design.rememberToast
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.vm.InboxViewModel
import java.time.Instant

/**
 * Background of the people card at the top of the list; its text is drawn in white on it.
 */
private val Green = Color(0xFF30A46C)

// ---- Relative times ----

private fun relative(time: Instant): String =
    DateUtils.getRelativeTimeSpanString(
        time.toEpochMilli(),
        System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS,
    ).toString()

/**
 * Opted in because ModalBottomSheet and its sheet state are experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(
    model: InboxViewModel,
    onWordAdded: () -> Unit,
    onOpenQuiz: (IncomingQuiz) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen reads the last value again on return.
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val resources = LocalResources.current
    // A null filter means no narrowing by sender; a value equal to the unknown-sender label
    // selects quizzes with no sender.
    var senderFilter by remember { mutableStateOf<String?>(null) }
    // A null value keeps every list; otherwise only quizzes whose listName equals it stay.
    var listFilter by remember { mutableStateOf<String?>(null) }
    val toast = rememberToast()
    // Null shows every sender plus the people card; a name narrows the list to that sender and
    // hides the card.
    var selectedSender by remember { mutableStateOf<String?>(null) }
    // Non-null opens the report sheet at the bottom of this function for this result; dismissing
    // the sheet sets it back to null.
    var quizResultForQuiz by remember { mutableStateOf<QuizResult?>(null) }
    // Captures the current Context so callers only pass the person's name.
    val sharePath: (String) -> Unit = { path -> model.sharePath(context, path) }

    // Recomputed on every recomposition; each entry is a pair whose first value is the name and
    // whose second value is shown in parentheses.
    val senders = state.sharedWords.senders()

    // Drop a sender selection that is no longer among the senders.
    if (selectedSender != null && senders.none { it.first == selectedSender }) {
        selectedSender = null
    }

    // Keyed on Unit, so it runs once when the screen enters composition; the loaded check keeps a
    // return visit from reloading.
    LaunchedEffect(Unit) { if (!state.loaded) model.load() }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
        ) {
            Text(
                stringResource(R.string.tab_inbox),
                modifier = Modifier.padding(vertical = 12.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge,
            )

            // Until loading finishes, nothing below the title is drawn, so the empty message
            // cannot flash before the data arrives.
            when {
                !state.loaded -> {}
                state.isEmpty -> Column(
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("📭", fontSize = 56.sp)
                    Text(
                        stringResource(R.string.inbox_empty_title),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        stringResource(R.string.inbox_empty_body),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    // The error banner appears only in the empty branch; a populated list shows no
                    // error here.
                    val inboxError = errorText(state.errorKey)
                    ErrorBanner(inboxError)
                }
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The LazyColumn content lambda is not composable, so stringResource cannot be
                    // called here and the string is read from Resources instead.
                    val unknownPersonText = resources.getString(R.string.sent_by_unknown)
                    // A local copy lets the compiler smart-cast it, which a delegated var does not
                    // allow.
                    val sel = selectedSender
                    // This is the first narrowing step: the tapped sender, if any. senderFilter
                    // and listFilter then apply on top of it, in that order.
                    val shown = if (sel != null) state.sharedWords.sentBy(sel) else state.sharedWords
                    val filtered = run {
                        senderFilter?.let { person ->
                            if (person == unknownPersonText) shown.sentBy(null) else shown.sentBy(person)
                        } ?: shown
                    }.run {
                        // With listFilter "Verbs", only quizzes whose listName is exactly "Verbs"
                        // remain; with null, the list passes through unchanged.
                        listFilter?.let { s -> filter { it.listName == s } } ?: this
                    }
                    // Hero / People section, only when not filtered by sender:
                    if (sel == null) {
                        // Each sender row sets selectedSender. On the next pass that hides this
                        // card and limits shown to that sender.
                        item {
                            Card(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(18.dp)),
                                colors = CardDefaults.cardColors(containerColor = Green),
                            ) {
                                Column(Modifier.padding(18.dp)) {
                                    Text(
                                        stringResource(R.string.inbox_people, senders.size),
                                        style = MaterialTheme.typography.titleLarge.copy(
                                            fontWeight = FontWeight.Bold,
                                            color = Color.White,
                                        ),
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        senders.forEach { sender ->
                                            Row(
                                                Modifier
                                                    .clip(RoundedCornerShape(8.dp))
                                                    .background(sender.first.colorBackground(2.dp))
                                                    .clickable { selectedSender = sender.first }
                                                    .padding(10.dp),
                                                horizontalArrangement = Arrangement.SpaceBetween,
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                Text("👤 ${sender.first} (${sender.second})", color = Color.White)
                                                Text("›", color = Color.White)
                                            }
                                        }
                                        // When the senders include the unknown-sender label, it is
                                        // repeated as a plain line without a click handler.
                                        senders.find { it.first == unknownPersonText }?.let { u ->
                                            Text("👤 ${unknownPersonText} (${u.second})", color = Color.White)
                                        }
                                    }
                                }
                            }
                        }
                        // Adds extra space between the card and the first group beyond the list's
                        // 14.dp spacing.
                        item { Spacer(Modifier.height(4.dp)) }
                    }
                    // Only the second component is used: the person names to group by. Each name's
                    // rows are taken from the already filtered list, mapping the unknown label
                    // back to a null sender.
                    listFragment(filtered).let { (_, shareItems) ->
                        shareItems.forEach { personName ->
                            val rows = filtered.sentBy(
                                if (personName == unknownPersonText) null else personName,
                            )
                            item {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    modifier = Modifier.padding(vertical = 6.dp),
                                ) {
                                    Text(
                                        personName,
                                        style = MaterialTheme.typography.titleMedium.copy(
                                            fontWeight = FontWeight.SemiBold,
                                            color = personName.let {
                                                val colors = listOf(
                                                    Color(0xFF7C3AED),
                                                    Color(0xFF10B981),
                                                    Color(0xFFF59E0B),
                                                    Color(0xFF3B82F6),
                                                    Color(0xFFEF4444),
                                                )
                                                // mod always gives a result from 0 to 4, so a
                                                // negative hash still picks a valid color. For
                                                // example, -7.mod(5) is 3, while -7 % 5 would be -2
                                                // and throw. String hashes are stable, so a name
                                                // keeps the same color.
                                                colors[it.hashCode().mod(colors.size)]
                                            },
                                        ),
                                    )
                                    // The count comes from this person's filtered rows, not from
                                    // the senders pair, so it follows the active filters.
                                    Text(
                                        "(${rows.size})",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Spacer(Modifier.weight(1f))
                                    // There is no share button for quizzes without a sender, since
                                    // sharePath needs a real name.
                                    if (personName != unknownPersonText) {
                                        OutlinedButton(
                                            onClick = { sharePath(personName) },
                                        ) {
                                            Text("↪", modifier = Modifier.padding(horizontal = 2.dp))
                                            Spacer(Modifier.width(6.dp))
                                            Text(stringResource(R.string.share_internet_action))
                                        }
                                    }
                                }
                            }
                            rows.forEach { quiz ->
                                item {
                                    // Missing flags fall back to an empty set. Opening a report
                                    // only stores the result; the sheet below reacts to that
                                    // state.
                                    IncomingRow(
                                        quiz = quiz,
                                        flags = state.flags[quiz.id] ?: emptySet(),
                                        openable = state.editsEnabled(quiz),
                                        selected = state.selection.contains(quiz.id),
                                        flashAdded = state.flashAddedIds.contains(quiz.id),
                                        onWordAdded = onWordAdded,
                                        onOpenQuiz = { s -> onOpenQuiz(s) },
                                        onOpenReport = { s -> quizResultForQuiz = s },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Declared after the Column inside the Box, so the toast draws above the list, anchored at
        // the bottom center.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
        ) { Toast(toast) }
    }
    quizResultForQuiz?.let {
        // skipPartiallyExpanded opens the sheet fully at once; the sheet lives outside the Box and
        // overlays the whole screen.
        ModalBottomSheet(
            onDismissRequest = { quizResultForQuiz = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) { QuizReportSheet(model, it) }
    }
}

/*
 * Renders the quiz draft held by a QuizDraftModel as a scrollable sheet and turns taps into
 * suspend calls on that model. State flows one way: the model's state flow is collected here, and
 * each recomposition redraws the title, the word list, the error banner and the buttons from it.
 * Remove, reroll and send each run in a coroutine from the composition's scope, and while any of
 * them is running the model's busy field disables all three kinds of control. A completed send
 * hands the returned round id to the caller through onSent.
 */
package com.lorvinor.wordmate.ui.pairs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.vm.QuizDraftModel
import kotlinx.coroutines.launch

/**
 * Review of a quiz draft before it is sent to [partnerName]: words can be
 * removed or the whole draft rerolled, and [onSent] gets the id returned by
 * the send. Shows nothing while there is no draft.
 */
@Composable
fun QuizDraftSheet(
    model: QuizDraftModel,
    partnerName: String,
    onSent: (Int) -> Unit,
) {
    // Collection is lifecycle-aware, so state updates are only observed while the owner is at
    // least started.
    val s by model.state.collectAsStateWithLifecycle()
    // Created before the early return below, so the scope is remembered on every composition
    // whether or not a draft exists; launched work is cancelled when this composable leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // With no draft the function returns before emitting anything, so the sheet is empty rather
    // than showing a placeholder.
    val draft = s.draft ?: return
    // Any non-null action counts as busy, so one running action blocks starting another; for
    // example, a pending Send also disables remove and reroll.
    val busy = s.busy != null

    Column(
        Modifier
            .padding(horizontal = 20.dp)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.quiz_challenge, partnerName),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // The count comes from the current question list, so it drops by one after each successful
        // remove.
        Text(
            stringResource(R.string.quiz_draft_count, draft.questions.size),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // One glass block holding the picked words; the hairline dividers
        // keep the row boundaries without a card per word.
        Column(Modifier.fillMaxWidth().glass()) {
            // The index passed to remove is the row's position in this composition's list; after a
            // removal the model emits a new list and the rows are rebuilt with fresh indices.
            draft.questions.forEachIndexed { index, q ->
                if (index > 0) HorizontalDivider()
                Row(
                    Modifier.padding(start = 16.dp, top = 10.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            Text(
                                q.text,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Pronunciation is optional and only gets its own text when it is
                            // non-null.
                            q.pronunciation?.let { p ->
                                Text(
                                    p,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        Text(q.gloss, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Whether words may be removed is decided by the draft itself, not by this
                    // sheet.
                    if (draft.canRemove) {
                        IconButton(
                            onClick = { scope.launch { model.remove(index) } },
                            enabled = !busy,
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = stringResource(R.string.quiz_draft_remove, q.text),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        Text(
            stringResource(R.string.quiz_draft_hint, partnerName),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The banner is always composed; what it shows depends on the current error key.
        ErrorBanner(errorText(s.errorKey))

        // Reroll is offered only when the draft allows it.
        if (draft.canReroll) {
            TextButton(
                onClick = { scope.launch { model.reroll() } },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = !busy,
            ) {
                // Only a reroll swaps the refresh icon for a spinner; a running send disables this
                // button but keeps the icon.
                if (s.busy == QuizDraftModel.Action.Reroll) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.Refresh, contentDescription = null)
                }
                Text(
                    stringResource(R.string.quiz_reroll),
                    Modifier.padding(start = 8.dp),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // The button shows its loading state only for Send, while every busy action disables it.
        PrimaryButton(
            stringResource(R.string.quiz_send),
            loading = s.busy == QuizDraftModel.Action.Send,
            enabled = !busy,
            onClick = {
                scope.launch {
                    // Send suspends until the model returns; a null result means no round id, so
                    // onSent is not called.
                    val roundId = model.send()
                    if (roundId != null) onSent(roundId)
                }
            },
        )
        // Trailing space keeps the send button clear of the sheet's bottom edge when scrolled to
        // the end.
        Spacer(Modifier.height(12.dp))
    }
}

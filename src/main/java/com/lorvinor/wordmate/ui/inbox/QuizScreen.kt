/*
 * Loads a quiz through the view model, shows one question at a time so the user can pick an
 * option, then submits the answers and shows the score and the correct answers. QuizScreen keeps
 * all of its state locally: the loaded session, the submission outcome, a submitting flag, an
 * error key and a redraw counter. Choosing an option, going back and submitting act on the
 * QuizSession object directly, and each of these steps bumps the counter so the keyed page draws
 * again. When an outcome exists, Results replaces the question page and compares the answers
 * stored in the session with the correct indexes from the outcome.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.domain.QuizOutcome
import com.lorvinor.wordmate.domain.QuizSession
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.design.BrandBackground
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.vm.InboxViewModel

import kotlinx.coroutines.launch

/** Take a quiz: one question per page with a progress header, then the results. */
@Composable
fun QuizScreen(model: InboxViewModel, incoming: IncomingQuiz, onClose: () -> Unit) {
    // The submit call runs in this scope, which belongs to the composition, so it is cancelled if
    // the screen leaves while a submission is still running.
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current

    // Stays null until openQuiz succeeds. After a failed load it stays null for good, and only the
    // error banner is shown.
    var session by remember { mutableStateOf<QuizSession?>(null) }
    // A non-null outcome switches the page from answering to results.
    var outcome by remember { mutableStateOf<QuizOutcome?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // Holds a message key rather than text. The load and the submit both write it, and it is
    // cleared before each submit attempt.
    var errorKey by remember { mutableStateOf<String?>(null) }
    // This is not the question position, which is current.index. It is only read as the key below
    // and only grows, by one on every choose or back, and it is never reset.
    var index by remember { mutableIntStateOf(0) }

    // Keyed on the quiz id, so the load runs once per quiz and runs again only if a quiz with a
    // different id is passed in.
    LaunchedEffect(incoming.id) {
        runCatching { model.openQuiz(incoming) }
            .onSuccess { session = QuizSession(it) }
            .onFailure { errorKey = it.messageKey() }
    }

    BrandBackground {
        // The session is mutated in place; bumping index rebuilds the page.
        key(index) {
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // These snapshots are plain vals, which lets Kotlin smart-cast them and lets
                // lambdas read a stable value. Delegated state properties cannot be smart-cast.
                val current = session
                val done = outcome
                // Header: close + progress
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, modifier = Modifier.size(40.dp).glass(shape = CircleShape)) {
                        Icon(Icons.Default.Close, null)
                    }
                    LinearProgressIndicator(
                        progress = {
                            when {
                                // Once results exist the bar shows full, whatever progress the
                                // session reports.
                                done != null -> 1.0f
                                current != null -> current.progress.toFloat()
                                else -> 0f
                            }
                        },
                        modifier = Modifier.weight(1f),
                        color = Brand.violet,
                    )
                    // current.index starts at zero, so the label adds one. For example, index 2 of
                    // a five-question quiz reads as question 3 of 5.
                    if (current != null && done == null) {
                        Text(
                            stringResource(R.string.quiz_question_of, current.index + 1, current.quiz.questions.size),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }

                when {
                    // This branch must come before the next one, because current is non-null in
                    // both and the results must take priority once an outcome arrives.
                    current != null && done != null -> Results(done, current, onClose)
                    current != null -> {
                        // If the session has no current question, the page body stays empty, but
                        // the header and the error banner are still drawn.
                        val question = current.current
                        if (question != null) {
                            Column(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp).glass().padding(20.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(stringResource(R.string.quiz_prompt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(question.text, fontSize = 40.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                                question.pronunciation?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                // An option counts as selected when the answer stored for the
                                // current question position equals this option's index.
                                question.options.forEachIndexed { optionIndex, option ->
                                    val selected = current.answers[current.index] == optionIndex
                                    val shape = RoundedCornerShape(16.dp)
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 54.dp)
                                            .then(
                                                if (selected) Modifier.background(Brand.gradient, shape)
                                                else Modifier.glass(shape = shape)
                                            )
                                            .clickable { current.choose(optionIndex); haptics.performHapticFeedback(HapticFeedbackType.SegmentTick); index++ }
                                            .padding(12.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            option,
                                            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                }
                            }
                            // Takes up the remaining height so the back and submit controls sit at
                            // the bottom of the column.
                            Spacer(Modifier.weight(1f))
                            // There is no back button on the first question.
                            if (current.index > 0) {
                                TextButton(onClick = { current.back(); index++ }) { Text(stringResource(R.string.onb_back)) }
                            }
                            // The submit button appears only once the session reports that it is
                            // complete.
                            if (current.isComplete) {
                                PrimaryButton(
                                    text = stringResource(R.string.quiz_submit),
                                    loading = submitting,
                                    onClick = {
                                        errorKey = null; submitting = true
                                        scope.launch {
                                            // A failure leaves outcome null, so the user stays on
                                            // the question page with the banner showing and can
                                            // submit again.
                                            runCatching { model.submit(current) }
                                                .onSuccess { outcome = it }
                                                .onFailure { errorKey = it.messageKey() }
                                            // Runs after either branch, so the button's loading
                                            // state always clears once the call returns or throws.
                                            submitting = false
                                        }
                                    },
                                )
                            }
                        }
                    }
                    else -> if (errorKey == null) {
                        // The spinner shows only while nothing has loaded and no error has been
                        // recorded. A failed load therefore swaps the spinner for the banner.
                        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }

                // Sits below every branch, so errors from loading and from submitting both appear
                // in the same place.
                ErrorBanner(errorText(errorKey))
            }
        }
    }
}

/**
 * Shows the headline score, then one row per quiz question with a right or wrong icon and the text
 * of the correct option, then a button that closes the screen.
 */
@Composable
private fun Results(outcome: QuizOutcome, session: QuizSession, onClose: () -> Unit) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The perfect message appears only when score equals total. For example, 5 of 5 shows the
        // perfect text, while 4 of 5 shows the formatted score.
        Text(
            if (outcome.score == outcome.total) stringResource(R.string.quiz_perfect)
            else stringResource(R.string.quiz_score, outcome.score, outcome.total),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = Brand.violet,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        session.quiz.questions.forEachIndexed { index, question ->
            val correctIndex = outcome.correct.getOrElse(index) { -1 }
            // Answers are looked up by question position, the same indexing the question page used
            // when it recorded them.
            val chosen = session.answers[index]
            val isRight = chosen == correctIndex
            Row(
                modifier = Modifier.fillMaxWidth().glass().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Correct rows get a green check and wrong rows a red warning, each with a fixed
                // colour that does not come from the theme.
                Icon(
                    if (isRight) Icons.Default.CheckCircle else Icons.Default.Warning,
                    null,
                    tint = if (isRight) androidx.compose.ui.graphics.Color(0xFF30A46C)
                    else androidx.compose.ui.graphics.Color(0xFFE5484D),
                )
                Column {
                    Text(question.text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // getOrNull skips the correct-answer line when the index is -1 or past the end
                    // of the options, so no out-of-range lookup happens.
                    question.options.getOrNull(correctIndex)?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // Uses the same onClose callback as the close button in the header.
        PrimaryButton(stringResource(R.string.common_done), onClick = onClose)
    }
}

/*
 * Runs a vocabulary test in either placement or checkpoint mode: questions come from
 * LessonsViewModel and are shown one at a time, and each answer goes into a PlacementTest or
 * CheckpointTest kept across recompositions. Loading starts the flow. Question reports a tapped
 * term, or null, to answer. answer shows feedback briefly, then moves to the next question, loads
 * another batch, or ends the test. Result then calls finish, which saves through the view model
 * and onFinish before closing.
 */
package com.lorvinor.wordmate.ui.lessons

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.CheckpointTest
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.PlacementTest
import com.lorvinor.wordmate.domain.VocabQuestion
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.design.BrandBackground
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.SpeakButton
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.VocabTestMode

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Placement test (estimates known words) or checkpoint test. */
@Composable
fun VocabTestScreen(lessons: LessonsViewModel, mode: VocabTestMode, lang: String, onClose: () -> Unit, onFinish: suspend () -> Unit) {
    // Scope tied to this composition; the feedback delay in answer and the saving in finish are
    // launched here, so they stop if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered once and changed in place by answer; changes to its band or counters do not
    // trigger recomposition on their own.
    val placement = remember { PlacementTest() }
    // Held in state so loadQuestions can swap in a fresh CheckpointTest sized to the questions
    // actually returned.
    var checkpoint by remember { mutableStateOf(CheckpointTest()) }
    var questions by remember { mutableStateOf<List<VocabQuestion>>(emptyList()) }
    var index by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var finished by remember { mutableStateOf(false) }
    // The picked termId (null for "don't know") paired with whether it was right; while non-null,
    // feedback is on screen and taps are ignored.
    var choice by remember { mutableStateOf<Pair<String?, Boolean>?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only ever incremented; the header reads it so progress is redrawn after each answer.
    var answered by remember { mutableIntStateOf(0) }
    val isPlacement = mode == VocabTestMode.Placement

    // Fetches a batch for the current placement band, or the checkpoint's ranks. On success index
    // goes back to 0; on failure the old questions stay and only the error key is set. loading is
    // cleared either way, because runCatching catches the failure.
    suspend fun loadQuestions() {
        loading = true; error = null
        runCatching {
            when (mode) {
                VocabTestMode.Placement -> lessons.quiz(placement.band, PlacementTest.BATCH)
                is VocabTestMode.Checkpoint -> lessons.quiz(mode.ranks, CheckpointTest.QUESTION_COUNT)
            }
        }
            .onSuccess { questions = it; index = 0; if (mode is VocabTestMode.Checkpoint) checkpoint = CheckpointTest(it.size); if (it.isEmpty()) finished = true }
            .onFailure { error = it.messageKey() }
        loading = false
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadQuestions() }

    fun answer(term: String?) {
        // Only called from Question, which is shown only while index < questions.size.
        val question = questions[index]
        // Stops a second tap from scoring twice during the feedback delay.
        if (choice != null) return
        // A null term ("don't know") counts as wrong without calling isCorrect.
        val correct = term != null && question.isCorrect(term)
        choice = term to correct
        scope.launch {
            // Feedback stays up for 450 ms after a right answer and 900 ms after a wrong one;
            // choice is then cleared so the next question accepts taps.
            delay(if (correct) 450 else 900)
            choice = null
            answered += 1
            if (isPlacement) {
                // The band is recorded before the answer so a band change can be detected
                // afterwards.
                val prev = placement.band
                placement.answer(correct)
                // The next question in the batch is used only if the band stayed the same and more
                // remain. Example: with a batch of 3 at index 2 and no band change, 3 < 3 fails,
                // so a new batch is loaded for the same band.
                if (placement.isFinished) finished = true
                else if (placement.band == prev && index + 1 < questions.size) index += 1
                else loadQuestions()
            } else {
                // Each checkpoint answer advances one question until the test reports it is
                // finished.
                checkpoint.answer(correct)
                if (checkpoint.isFinished) finished = true else index += 1
            }
        }
    }

    fun finish() {
        // saving disables the Result button and shows its spinner while the result is written.
        saving = true; error = null
        scope.launch {
            runCatching {
                when (mode) {
                    // Placement always stores knownThroughRank. A checkpoint records a pass only
                    // when passed; a failed one still runs onFinish and closes.
                    VocabTestMode.Placement -> lessons.applyPlacement(placement.knownThroughRank)
                    is VocabTestMode.Checkpoint -> if (checkpoint.passed) lessons.passCheckpoint(mode.throughSeq)
                }
                // onFinish runs inside runCatching, so if it throws, the screen stays open with an
                // error instead of closing.
                onFinish()
            }
                .onSuccess { onClose() }
                .onFailure { error = it.messageKey() }
            // Reset after success as well as failure, even though onClose has already been called.
            saving = false
        }
    }

    BrandBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Closes straight away; nothing from the test in progress is saved.
                IconButton(onClick = onClose, modifier = Modifier.size(40.dp).glass(CircleShape)) {
                    Icon(Icons.Filled.Close, stringResource(R.string.review_close))
                }
                Text(
                    stringResource(if (isPlacement) R.string.test_placement_title else R.string.test_checkpoint_title),
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                )
                // Read so the progress recomposes after each answer; the checkpoint counters are not observable.
                answered
                // Placement progress is band position over band count, 1 once finished. Example:
                // bandIndex 2 of 8 bands gives 0.25. Checkpoint progress is asked over total, and
                // total 0 gives 0 instead of dividing by zero.
                val progress = if (isPlacement) if (placement.isFinished) 1f else placement.bandIndex.toFloat() / PlacementTest.BANDS.size
                else if (checkpoint.total == 0) 0f else checkpoint.asked.toFloat() / checkpoint.total
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(90.dp), color = Brand.violet)
            }

            // finished is checked first, so Result takes over once the test ends; the spinner
            // covers the reloads between placement batches.
            if (finished) {
                Result(isPlacement, placement, checkpoint, saving, onDone = ::finish)
            } else if (loading) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (index < questions.size) {
                Question(questions[index], lang, choice) { answer(it) }
            }
            ErrorBanner(errorText(error))
        }
    }
}

/**
 * Shows the word, its optional pronunciation, a speak button, one row per option and a "don't
 * know" button. Once a choice exists, rows are highlighted to show the result.
 */
@Composable
private fun Question(question: VocabQuestion, lang: String, choice: Pair<String?, Boolean>?, onAnswer: (String?) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.fillMaxWidth().glass().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.test_question), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(question.text, fontSize = 36.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            question.pronunciation?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            SpeakButton(question.text, lang)
        }
        question.options.forEach { option ->
            val highlight = when {
                choice == null -> Color.Transparent
                option.termId == question.termId -> Color(0x5930A46C)
                option.termId == choice.first -> Color(0x4DE5484D)
                else -> Color.Transparent
            }
            Box(
                Modifier.fillMaxWidth().heightIn(min = 50.dp).glass(shape = RoundedCornerShape(14.dp)).background(highlight, RoundedCornerShape(14.dp))
                    .clickable(enabled = choice == null) { onAnswer(option.termId) }.padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) { Text(option.meaning, fontWeight = FontWeight.Medium) }
        }
        // Passes null as the chosen term. It counts as wrong and moves on like any other
        // answer.
        TextButton(onClick = { onAnswer(null) }, modifier = Modifier.fillMaxWidth(), enabled = choice == null) {
            Text(stringResource(R.string.test_dont_know))
        }
    }
}

/**
 * Shows the final outcome. For placement, the level is the one containing the rank just past what
 * is known: knownThroughRank 1200 looks up the level for rank 1201. A failed checkpoint also shows
 * how many correct answers were needed.
 */
@Composable
private fun Result(isPlacement: Boolean, placement: PlacementTest, checkpoint: CheckpointTest, saving: Boolean, onDone: () -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Spacer(Modifier.size(48.dp))
        if (isPlacement) {
            val level = LearningLevel.containing(placement.knownThroughRank + 1)
            Text(stringResource(R.string.placement_result, placement.estimatedWords), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(stringResource(R.string.placement_result_level, stringResource(level.titleRes)), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(stringResource(if (checkpoint.passed) R.string.checkpoint_passed_title else R.string.checkpoint_failed_title),
                style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                if (checkpoint.passed) stringResource(R.string.checkpoint_passed_body, checkpoint.correct, checkpoint.total)
                else stringResource(R.string.checkpoint_failed_body, checkpoint.correct, checkpoint.total, checkpoint.needed),
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.size(24.dp))
        // Disabled and showing a spinner while saving, so finish cannot be started twice.
        PrimaryButton(stringResource(if (isPlacement) R.string.placement_continue else R.string.common_done), onDone, enabled = !saving, loading = saving)
    }
}

/*
 * Renders the learner's daily home screen from the study view model's state and the pairs view
 * model's state, both collected with lifecycle awareness. TodayScreen builds the review queue from
 * the study state and shows a progress ring, then exactly one review block chosen by load, error
 * and card status. Below that come the optional study-path section, a pending-sync note and the
 * partner cards. PathSection keeps its own local state for the next lesson and for a running
 * action, and runs each button action through runAction, which manages the busy and error flags
 * around a coroutine. Pill, StatusCard and ProgressRing are presentational helpers with no state
 * of their own, apart from the ring's animations.
 */
package com.lorvinor.wordmate.ui.today

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.Profile
import com.lorvinor.wordmate.domain.ReviewSession
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.pairs.PairCard
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.PairsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel
import com.lorvinor.wordmate.vm.VocabTestMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top-level Today composable. Navigation is pushed to the caller through the callbacks. The
 * lessons view model is optional: when it is null, the study-path section is never shown, and the
 * lesson, test and words-added callbacks default to no-ops.
 */
@Composable
fun TodayScreen(
    study: StudyViewModel,
    pairs: PairsViewModel,
    profile: Profile,
    onOpenWords: () -> Unit,
    onOpenPairs: () -> Unit,
    onOpenSettings: () -> Unit,
    onStartSession: (ReviewSession) -> Unit,
    lessons: LessonsViewModel? = null,
    onStudyLesson: suspend (Lesson) -> Unit = {},
    onOpenTest: (VocabTestMode) -> Unit = {},
    onWordsAdded: () -> Unit = {},
) {
    val state by study.state.collectAsStateWithLifecycle()
    val pairsState by pairs.state.collectAsStateWithLifecycle()
    // The queue is recomputed only when the collected study state differs from the previous one.
    // Recompositions caused by pairsState or by scrolling reuse the same list, so the counts and
    // the session passed to onStartSession stay consistent.
    val queue = remember(state) { study.session() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The title takes weight 1f, which pushes the settings button to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.tab_today),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            IconButton(onOpenSettings, content = TodayScreenSlots.settingsIcon)
        }

        Text(
            stringResource(R.string.today_greeting, profile.displayName),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )

        // Progress ring.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The ring gets the goal fraction for the arc, plus the reviewed-today count and the
            // daily goal for the centre text.
            ProgressRing(study.goalProgress, state.reviewedToday, study.dailyGoal)
        }

        when {
            // Order matters here. Nothing is shown until the state is loaded, and an error wins
            // over every card check. "No cards at all" must be tested before "empty queue".
            // Example: with 5 cards and an empty queue, the done card shows. With 0 cards, the
            // add-words prompt shows instead.
            !state.loaded -> Unit
            // errorText may return null for the key, in which case an empty Text is drawn in the
            // error colour.
            state.errorKey != null -> Text(
                errorText(state.errorKey) ?: "",
                color = MaterialTheme.colorScheme.error,
            )
            // Shown when the learner has no cards yet; its action opens the words screen.
            state.cards.isEmpty() -> StatusCard(
                icon = Icons.Filled.Star,
                title = R.string.today_empty_title,
                body = R.string.today_empty_body,
            ) {
                PrimaryButton(stringResource(R.string.words_add), onOpenWords)
            }
            // Cards exist but nothing is queued right now, so the card has an empty action slot.
            queue.isEmpty() -> StatusCard(
                icon = Icons.Filled.CheckCircle,
                title = R.string.today_done_title,
                body = R.string.today_done_body,
                action = TodayScreenSlots.emptyContent,
            )
            else -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both pills count the same queue, split by isNew. Example: a queue of 12 with
                    // 4 new items shows 8 due and 4 new.
                    Pill(
                        stringResource(R.string.today_due, queue.count { !it.isNew }),
                        Icons.Filled.Refresh,
                        Modifier.weight(1f),
                    )
                    Pill(
                        stringResource(R.string.today_new, queue.count { it.isNew }),
                        Icons.Filled.Star,
                        Modifier.weight(1f),
                    )
                }

                // Session starters.
                val startLabel = stringResource(
                    if (state.reviewedToday == 0) R.string.today_start else R.string.today_continue
                )
                // The main button starts a session over the whole queue. Its label switches to the
                // continue string once reviewedToday is above zero.
                PrimaryButton(startLabel, onClick = { onStartSession(ReviewSession(queue)) })
                // Cap-aware backlog option.
                if (queue.size >= 20) {
                    // Shown only when the queue holds 20 or more items. It starts a session over
                    // the first ReviewSession.QUICK_SIZE items in queue order; take returns the
                    // whole list if QUICK_SIZE is larger than it.
                    TextButton(
                        onClick = { onStartSession(ReviewSession(queue.take(ReviewSession.QUICK_SIZE))) },
                        modifier = Modifier.fillMaxWidth(),
                        content = TodayScreenSlots.quickReviewButtonText,
                    )
                    Text(
                        stringResource(R.string.today_backlog_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // Structured study path (placement / next lesson).
        if (lessons != null && state.loaded && state.errorKey == null && state.hasPath) {
            // The section is gated on a non-null lessons view model, a loaded state without an
            // error, and state.hasPath. onWordsAdded is passed in as the callback for a finished
            // skip-placement action.
            PathSection(
                study = study,
                lessons = lessons,
                profile = profile,
                onStudyLesson = onStudyLesson,
                onOpenTest = onOpenTest,
                onPlaced = onWordsAdded,
            )
        }

        // Shown only while the state reports pending items, with their count.
        if (state.pendingCount > 0) {
            Text(
                stringResource(R.string.today_pending_sync, state.pendingCount),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The partner heading and cards appear only when at least one pair exists.
        if (pairsState.pairs.isNotEmpty()) {
            Text(
                stringResource(R.string.today_partners),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            for (p in pairsState.pairs) {
                // Each whole card is clickable and opens the pairs screen. The status is looked up
                // by pair id and is null when the map has no entry for that id.
                Box(Modifier.clickable(onClick = onOpenPairs)) {
                    PairCard(p, pairsState.statuses[p.id])
                }
            }
        }
    }
}

/**
 * The structured-path section of Today: a placement prompt for unplaced users,
 * or a next-lesson card for placed users. Reloads the next lesson when the
 * language or progress changes.
 */
@Composable
private fun PathSection(
    study: StudyViewModel,
    lessons: LessonsViewModel,
    profile: Profile,
    onStudyLesson: suspend (Lesson) -> Unit,
    onOpenTest: (VocabTestMode) -> Unit,
    onPlaced: () -> Unit,
) {
    // This section collects the same study state as TodayScreen on its own, so it recomposes
    // independently of its caller.
    val state by study.state.collectAsStateWithLifecycle()
    val paths by lessons.paths.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // With no active language, the section returns before creating any state and draws nothing.
    val lang = state.activeLanguage ?: return
    // next stays null until a lookup succeeds. nextLoaded separates "not looked up yet" from
    // "looked up and found no lesson", which only the path-done text needs.
    var next by remember { mutableStateOf<Lesson?>(null) }
    var nextLoaded by remember { mutableStateOf(false) }
    // busy disables and animates the action buttons while runAction's coroutine runs. actionError
    // holds the message key from a failed action.
    var busy by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }

    // (Re)load the next lesson whenever the language, progress, or the loaded
    // paths change.
    LaunchedEffect(lang, state.reviewedToday, state.cards.size, paths.isEmpty()) {
        // Unplaced learners skip the lookup entirely, because the placement branch below ignores
        // next.
        if (lang.placedAt == null) return@LaunchedEffect
        // follow is called for the current language before every nextLesson lookup that this
        // effect runs.
        lessons.follow(lang.lang)
        // A failed lookup does not mark the lookup as finished, so it never shows the path-done
        // text; the next change of the keys above tries again.
        next = runCatching { lessons.nextLesson(lang.level, state.cardStates) }.getOrElse { return@LaunchedEffect }
        // This line is reached only after a successful lookup, even when it returned null. A null
        // result plus nextLoaded is what selects the path-done text. A later lookup replaces next;
        // until then, the previous value stays.
        nextLoaded = true
    }

    when {
        // The placement prompt comes first, so an unplaced learner never sees a lesson card or the
        // path-done text.
        lang.placedAt == null -> Column(
            Modifier
                .fillMaxWidth()
                .glass()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.placement_prompt_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.placement_prompt_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Opens the vocabulary test in placement mode; placement results are handled outside
            // this screen.
            PrimaryButton(
                text = stringResource(R.string.placement_start),
                onClick = { onOpenTest(VocabTestMode.Placement) },
            )
            TextButton(
                onClick = {
                    runAction(scope, setBusy = { busy = it }, setError = { actionError = it }) {
                        // Starts from the first level; onPlaced runs only if placing and loading
                        // did not throw.
                        placeAndLoad(lessons, study, profile, onPlaced)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                content = TodayScreenSlots.skipPlacementButtonText,
            )
            // A null key, or a key errorText cannot map, shows no error line.
            errorText(actionError)?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        // The lesson card appears only when no cards are unstudied and a next lesson has been
        // found. While unstudiedCount is above zero, the whole branch falls through to nothing.
        state.unstudiedCount == 0 && next != null -> {
            // next is copied into a local, so the heading, the label and the click lambda all use
            // this one lesson.
            val lesson = next!!
            val label = stringResource(
                R.string.lesson_heading,
                stringResource(lesson.level.titleRes), lesson.unit, lesson.lesson,
            )
            // If the learner already kept one of this lesson's new words, this CTA
            // has nothing new to teach — it resumes study, so call it "Continue".
            val hasStudiedWord = state.cards.any { it.term.id in lesson.termIds }
            Column(
                Modifier
                    .fillMaxWidth()
                    .glass()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    stringResource(R.string.today_next_lesson),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    label,
                    color = Brand.violet,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    lesson.title,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The button both disables and shows loading while any action in this section
                // runs, including the skip-placement action, because they share busy.
                PrimaryButton(
                    text = stringResource(
                        if (hasStudiedWord) R.string.lesson_continue else R.string.lesson_study
                    ),
                    onClick = {
                        runAction(scope, setBusy = { busy = it }, setError = { actionError = it }) {
                            // Running inside runAction means anything studyLesson throws becomes
                            // an error message under the button, and does not escape the
                            // coroutine.
                            studyLesson(onStudyLesson, lesson)
                        }
                    },
                    enabled = !busy,
                    loading = busy,
                )
                errorText(actionError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        // No next lesson: neutral, no call to action.
        state.unstudiedCount == 0 && nextLoaded -> Text(
            stringResource(R.string.today_path_done),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        else -> Unit
    }
}

/**
 * Launches block in the composable's scope. Busy is set and the old error cleared synchronously,
 * before launch, so the button disables on the same frame as the tap. A failure stores the
 * throwable's message key. busy is reset after both success and failure, so the buttons re-enable
 * either way.
 */
private fun runAction(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    setBusy(true)
    setError(null)
    scope.launch {
        runCatching { block() }.onFailure { setError(it.messageKey()) }
        setBusy(false)
    }
}

/**
 * A rounded stat chip at least 48dp tall. The icon carries no content description, so the text
 * alone conveys the count.
 */
@Composable
private fun Pill(text: String, icon: ImageVector, modifier: Modifier) {
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .glass(CircleShape),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(text, modifier = Modifier.padding(start = 6.dp), fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A centred glass card. title and body are string resource ids resolved here, and action is drawn
 * last, under the text.
 */
@Composable
private fun StatusCard(
    icon: ImageVector,
    title: Int,
    body: Int,
    action: @Composable () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .glass()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Brand.violet,
        )
        Text(stringResource(title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            stringResource(body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        action()
    }
}

/** The "your day" ring: gradient arc over a track, with the today count inside. */
@Composable
fun ProgressRing(progress: Float, done: Int, goal: Int) {
    // The arc eases to each new progress value over 800 ms instead of jumping.
    val animated by animateFloatAsState(progress, tween(800), label = "ring")
    val track = MaterialTheme.colorScheme.outlineVariant
    Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is centred on the arc's edge, so the bounds are inset by half its width.
            // Example: in the 220dp box with an 18dp stroke, the arc starts at 9dp and spans
            // 202dp, and the outer edge of the stroke just touches the box.
            val stroke = 18.dp.toPx()
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // The full 360° track circle in outlineVariant, drawn first so the progress arc paints
            // over it.
            drawArc(
                color = track,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke),
            )
            // Starts at -90°, the top of the circle, and sweeps clockwise by the fraction times
            // 360. Example: a progress of 0.25 sweeps 90°, ending at the right side. Round caps
            // soften both ends.
            drawArc(
                brush = Brand.gradient,
                startAngle = -90f,
                sweepAngle = animated * 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The done count animates its content change when the value changes. The goal is drawn
            // beneath it as plain "/ goal" text.
            AnimatedContent(done, label = "done", content = TodayScreenSlots.doneCountText)
            Text(
                "/ $goal",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/*
 * Runs a flash-card review in Compose. Each turn shows the current card of a ReviewSession as an
 * intro, a multiple-choice question or a swipeable recall card, and a rating moves the session on.
 * rate keeps the latest rating in a Held value so it can be undone, and flushes the previously
 * held rating to StudyViewModel before holding a new one. Retry flushes as well, and held is
 * handed to flushOnDispose for when the screen leaves. The remembered holders (current, held,
 * committing, tick, shownAt, dragX) are shared with the pointer handler, flyOff and the close and
 * undo actions, which change them and bump tick so the screen rereads the session. committing
 * blocks further ratings while a swiped card flies off.
 */
package com.lorvinor.wordmate.ui.today

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Choices
import com.lorvinor.wordmate.domain.IntervalLabel
import com.lorvinor.wordmate.domain.Prompt
import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.domain.ReviewSession
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.design.BrandBackground
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.SpeakButton
import com.lorvinor.wordmate.ui.design.Speech
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.vm.StudyViewModel
import java.time.Duration
import kotlin.math.sign

/** How far a swiped hidden card parks toward its side while its answer shows. */
internal val PEEK_OFFSET = 72.dp

/** How far, in pixels, a rated card flies off before the next one takes its place. */
private const val FLY_OFF_PX = 1600f

/**
 * A study session over [session]: each turn shows the card's prompt, and every rating is held
 * (undoable) until the next rating, Close or leaving the screen records it. [preview] sets the
 * first card's untouched state.
 */
@Composable
fun ReviewScreen(
    study: StudyViewModel,
    session: ReviewSession,
    preview: ReviewPreview = ReviewPreview(),
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val state by study.state.collectAsStateWithLifecycle()

    // The session is rated in place; tick is bumped after each change so the screen rereads it.
    val current = remember(session) { mutableStateOf<ReviewSession?>(session) }
    // At most one undoable rating: the session before it, the review and pending data, the word
    // and the rating. Null when there is nothing to undo.
    val held = remember { mutableStateOf<Held?>(null) }
    // Non-null while a swiped rating is being committed. Rating buttons and Continue are disabled
    // during that time.
    val committing = remember { mutableStateOf(preview.committing) }
    // Bumped after every change to the session, so the remember(turn) blocks reset. Its value also
    // serves as the turn number, which is 0 for the first card.
    val tick = remember { mutableIntStateOf(0) }
    // When the current card was shown, in epoch ms. rate subtracts it from now to get the time
    // spent: shown at 10_000 and rated at 13_500 passes 3500 to s.rate.
    val shownAt = remember { mutableLongStateOf(study.now().toEpochMilli()) }
    // Starts at the preview's drag converted to pixels, so a preview can render a card mid-swipe.
    val dragX = remember { Animatable(with(density) { preview.dragDp.dp.toPx() }) }
    // The swipe distance, in pixels, that the pointer handler receives as its threshold.
    val threshold = with(density) { 96.dp.toPx() }
    val swipeCount = rememberStudyCount(StudyPrefs.SWIPE_COUNT)
    val autoSpeak = rememberStudyFlag(StudyPrefs.AUTO_SPEAK, true)
    val allRatings = rememberStudyFlag(StudyPrefs.ALL_RATINGS, false)
    // Reading intValue here subscribes ReviewScreen to tick, so every bump recomposes it.
    val turn = tick.intValue
    // Each turn starts hidden; the preview applies to the first turn only.
    val revealed = remember(turn) { mutableStateOf(preview.revealed && turn == 0) }

    // The Unit key registers this once for the screen's lifetime, handing held to flushOnDispose
    // for when the screen is disposed.
    DisposableEffect(Unit) { flushOnDispose(held, study) }

    // Remembered so the buttons receive the same action instances across recompositions. The close
    // action is rebuilt only when onClose changes, and the undo action only when the current
    // holder changes.
    val closeAction = remember(onClose) { ReviewCloseAction(onClose, committing, held, study) }
    val undoAction = remember(current) { ReviewUndoAction(held, current, tick) }

    // A null session renders nothing.
    val s = current.value ?: return
    val card = s.current
    val prompt = s.prompt
    // Rebuilt per turn, card and prompt from the view model's card list. A null result turns a
    // choice prompt into a recall below.
    val choices = remember(turn, card?.id, prompt) {
        if (card != null && prompt != null) Choices.make(card, prompt, state.cards) else null
    }
    // A choice prompt without enough options is asked as a recall.
    val shown = if ((prompt == Prompt.ChooseMeaning || prompt == Prompt.ChooseWord) && choices == null) Prompt.Recall else prompt

    // Keyed on turn and card id, so a card asked again on a later turn is spoken again.
    LaunchedEffect(turn, card?.id) {
        // Speaking the word would give the answer away while the word is what is asked.
        if (card != null && autoSpeak.value && shown != Prompt.ChooseWord) Speech.speak(context, card.term.text, card.term.lang)
    }

    BrandBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(closeAction, content = ReviewScreenSlots.closeIcon)
                LinearProgressIndicator(
                    progress = { s.progress.toFloat() },
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    color = Brand.violet,
                )
                // Undo is enabled only while a rating is held; otherwise the button shows empty
                // content.
                IconButton(
                    undoAction,
                    enabled = held.value != null,
                    content = if (held.value != null) {
                        ReviewScreenSlots.undoIcon
                    } else {
                        ReviewScreenSlots.emptyContent
                    },
                )
            }

            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A session with no current card is finished, so the summary replaces the card.
                if (card == null) {
                    Summary(s, onRetry = {
                        // The missed words again, as a new session; what was held is recorded first.
                        flush(held, study)
                        current.value = ReviewSession(s.missed)
                        shownAt.longValue = study.now().toEpochMilli()
                        tick.intValue++
                    }, onDone = closeAction)
                } else {
                    // Binds rate to this screen's holders, so each prompt view only supplies the
                    // rating.
                    val onRate: (Rating) -> Unit = { rating -> rate(current, held, study, tick, shownAt, rating) }
                    when (shown) {
                        // "Known" rates the card Easy at once. Next marks the card introduced and
                        // starts a new turn without any rating, resetting shownAt.
                        Prompt.Intro -> Intro(card, onKnown = { onRate(Rating.Easy) }) {
                            s.introduce(study.now())
                            shownAt.longValue = study.now().toEpochMilli()
                            tick.intValue++
                        }
                        // Keyed on the turn, so the same card asked again starts unanswered.
                        Prompt.ChooseMeaning, Prompt.ChooseWord -> key(turn) {
                            // choices!! holds because shown stays a choice prompt only when
                            // choices is non-null. The wrong-answer preview applies to turn 0
                            // only, and Continue works only while no swipe commit is running.
                            Choose(card, shown, choices!!, preview.wrongAnswer && turn == 0, committing.value == null, onRate)
                        }
                        else -> {
                            // pointerInput restarts its handler whenever committing, revealed or
                            // the session changes, so the swipe logic always sees the current
                            // values.
                            Column(
                                Modifier
                                    .graphicsLayer {
                                        // The card follows the drag and tilts one degree per 60
                                        // px. At 3x density the 96 dp threshold is 288 px, which
                                        // gives 4.8 degrees.
                                        translationX = dragX.value
                                        rotationZ = dragX.value / 60f
                                    }
                                    .pointerInput(
                                        committing.value, revealed, current.value,
                                        block = ReviewPointerHandler(
                                            committing, dragX, scope, threshold, swipeCount, density, revealed,
                                            haptics, shownAt, current, held, study, tick,
                                        ),
                                    ),
                            ) {
                                // Tapping Show reveals the meaning through the same revealed
                                // holder that the swipe handler reads.
                                Recall(card, revealed.value) { setRevealed(revealed, true) }
                            }
                            // The hint goes once the swipe has been used a few times.
                            if (swipeCount.value < 3) {
                                Text(
                                    stringResource(R.string.review_swipe_hint),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            // Rating buttons appear only after the answer is revealed. allRatings
                            // widens the default Again and Good to every Rating entry.
                            if (revealed.value) {
                                // Computed once per turn and card. getValue throws for a missing
                                // key, so study.intervals must cover every rating shown.
                                val intervals = remember(turn, card.id) { study.intervals(card) }
                                val ratings = if (allRatings.value) Rating.entries else listOf(Rating.Again, Rating.Good)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    for (rating in ratings) {
                                        RatingButton(rating, intervals.getValue(rating), committing.value == null, Modifier.weight(1f)) {
                                            onRate(rating)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The held rating is shown with its word and label, and its Undo button uses the same
            // action as the top bar.
            held.value?.let { kept ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .glass()
                        .padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${kept.word} · ${stringResource(labelOf(kept.rating))}", modifier = Modifier.weight(1f))
                    TextButton(undoAction, content = ReviewScreenSlots.undoButtonText)
                }
            }
        }
    }
}

/** Rates the current card: the previous held rating is recorded, and this one is held in its place. */
private fun rate(
    session: MutableState<ReviewSession?>,
    held: MutableState<Held?>,
    study: StudyViewModel,
    tick: MutableIntState,
    shownAt: MutableLongState,
    rating: Rating,
) {
    // Without a session or a current card there is nothing to rate, and no state changes.
    val s = session.value ?: return
    val card = s.current ?: return
    // The held rating is flushed first, so at most one rating is ever held.
    flush(held, study)
    // Kept as the before-state that Held carries for undo, because s itself is rated in place.
    val before = s.copy()
    val now = study.now()
    // The time spent is narrowed to Int. When s.rate returns null, nothing is held and the turn
    // does not advance.
    val (review, pending) = s.rate(rating, now, (now.toEpochMilli() - shownAt.longValue).toInt()) ?: return
    held.value = Held(before, review, pending, card.term.text, rating)
    shownAt.longValue = now.toEpochMilli()
    tick.intValue++
}

/** Swipes the card off toward its side, then rates it and brings the next card to rest. */
internal suspend fun flyOff(
    dragX: Animatable<Float, AnimationVector1D>,
    committing: MutableState<Rating?>,
    haptics: HapticFeedback,
    shownAt: MutableLongState,
    session: MutableState<ReviewSession?>,
    held: MutableState<Held?>,
    study: StudyViewModel,
    tick: MutableIntState,
    rating: Rating,
) {
    // The order matters. The card flies toward the side it was dragged to (a left drag goes to
    // -1600 px), then it is rated, then the next card snaps to 0. committing is cleared only after
    // that, so the buttons come back with the next card in place.
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    dragX.animateTo(sign(dragX.value) * FLY_OFF_PX)
    rate(session, held, study, tick, shownAt, rating)
    dragX.snapTo(0f)
    setCommitting(committing, null)
}

/**
 * Plain accessors over the committing and revealed holders.
 */
internal fun committedRating(committing: MutableState<Rating?>): Rating? = committing.value

internal fun setCommitting(committing: MutableState<Rating?>, rating: Rating?) {
    committing.value = rating
}

internal fun isRevealed(revealed: MutableState<Boolean>): Boolean = revealed.value

internal fun setRevealed(revealed: MutableState<Boolean>, value: Boolean) {
    revealed.value = value
}

/**
 * An exhaustive when, so adding a Rating forces a label to be chosen here.
 */
private fun labelOf(rating: Rating): Int = when (rating) {
    Rating.Again -> R.string.review_again
    Rating.Hard -> R.string.review_hard
    Rating.Good -> R.string.review_good
    Rating.Easy -> R.string.review_easy
}

@Composable
private fun WordFace(card: WordCard) {
    Column(
        Modifier
            .fillMaxWidth()
            .glass()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(card.term.text, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        // The pronunciation line is left out when the term has none.
        card.term.pronunciation?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        SpeakButton(card.term.text, card.term.lang)
    }
}

@Composable
private fun Meaning(card: WordCard) {
    // Meanings are joined with ", ". A missing gloss or missing meanings show the no-gloss text,
    // but an empty meanings list gives an empty string.
    Text(
        card.gloss?.meanings?.joinToString(", ") ?: stringResource(R.string.word_no_gloss),
        style = MaterialTheme.typography.titleLarge,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun Intro(card: WordCard, onKnown: () -> Unit, onNext: () -> Unit) {
    Text(
        stringResource(R.string.review_new_badge),
        color = Brand.violet,
        fontWeight = FontWeight.SemiBold,
    )
    WordFace(card)
    Meaning(card)
    PrimaryButton(stringResource(R.string.review_intro_next), onNext)
    TextButton(onKnown, Modifier.fillMaxWidth(), content = ReviewScreenSlots.knownButtonText)
}

/** Four options; once one is picked the answer shows, and Continue rates by correctness. */
@Composable
private fun Choose(
    card: WordCard,
    prompt: Prompt,
    choices: Choices,
    wrongAnswer: Boolean,
    enabled: Boolean,
    rate: (Rating) -> Unit,
) {
    // -1 stands for "I don't know".
    var picked by remember {
        // In the wrong-answer preview, the first index that is not the answer starts picked:
        // answer 0 picks 1, answer 2 picks 0. first throws if no other index exists, which happens
        // with a single option.
        mutableStateOf(if (wrongAnswer) choices.options.indices.first { it != choices.answer } else null)
    }
    Text(
        stringResource(if (prompt == Prompt.ChooseMeaning) R.string.review_choose_meaning else R.string.review_choose_word),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (prompt == Prompt.ChooseMeaning) WordFace(card) else Meaning(card)
    choices.options.forEachIndexed { i, option ->
        val answered = picked != null
        // Once answered, the correct option gets a 2 dp violet border and a wrong pick a 2 dp
        // error border. A -1 pick matches no index, so only the answer is highlighted.
        val color = when {
            answered && i == choices.answer -> Brand.violet
            answered && i == picked -> MaterialTheme.colorScheme.error
            else -> MaterialTheme.colorScheme.outlineVariant
        }
        // Every option is disabled after the first pick, so the answer cannot change.
        OutlinedButton(
            onClick = { picked = i },
            enabled = !answered,
            border = BorderStroke(if (answered && (i == choices.answer || i == picked)) 2.dp else 1.dp, color),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) { Text(option) }
    }
    val choice = picked
    if (choice == null) {
        // The "don't know" button stores -1, which counts as a wrong answer.
        TextButton({ picked = -1 }, Modifier.fillMaxWidth(), content = ReviewScreenSlots.dontKnowButtonText)
    } else {
        // -1 never equals an index, so "don't know" is rated as incorrect.
        val correct = choice == choices.answer
        Text(
            stringResource(if (correct) R.string.review_correct else R.string.review_wrong),
            color = if (correct) Brand.violet else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
        )
        PrimaryButton(stringResource(R.string.review_continue), { rate(Prompt.rating(correct)) }, enabled = enabled)
    }
}

@Composable
private fun Recall(card: WordCard, revealed: Boolean, onShow: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        WordFace(card)
        if (revealed) {
            Meaning(card)
        } else {
            PrimaryButton(stringResource(R.string.review_show), onShow)
        }
    }
}

@Composable
private fun RatingButton(rating: Rating, interval: Duration, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // IntervalLabel.of splits the interval into a count and a unit, and the unit selects which
    // string takes the count.
    val (count, unit) = IntervalLabel.of(interval)
    val after = when (unit) {
        IntervalLabel.Unit.Minute -> R.string.review_in_minutes
        IntervalLabel.Unit.Day -> R.string.review_in_days
        IntervalLabel.Unit.Month -> R.string.review_in_months
        IntervalLabel.Unit.Year -> R.string.review_in_years
    }
    // Disabled together with the other rating buttons while a swipe commit runs.
    OutlinedButton(onClick, modifier.heightIn(min = 60.dp), enabled = enabled) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(labelOf(rating)), fontWeight = FontWeight.SemiBold)
            Text(stringResource(after, count), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Summary(session: ReviewSession, onRetry: () -> Unit, onDone: () -> Unit) {
    val missed = session.missed
    Text(
        stringResource(R.string.review_summary_title),
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
    Text(stringResource(R.string.review_summary_body, session.reviewedCount))
    // The perfect line shows only when nothing was missed.
    if (missed.isEmpty()) Text(stringResource(R.string.review_summary_perfect), color = Brand.violet)
    WordList(R.string.review_summary_learned, session.learned)
    WordList(R.string.review_summary_missed, missed)
    // Retry is offered only when missed words exist, because it starts a session over them.
    if (missed.isNotEmpty()) PrimaryButton(stringResource(R.string.review_retry_missed), onRetry)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        OutlinedButton(onDone, content = ReviewScreenSlots.doneButtonText)
    }
}

@Composable
private fun WordList(title: Int, cards: List<WordCard>) {
    // An empty list renders nothing, not even its title.
    if (cards.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .glass()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        for (card in cards) {
            // Each word shows only its first meaning, or nothing after the dash when it has none.
            Text("${card.term.text} — ${card.gloss?.meanings?.firstOrNull().orEmpty()}")
        }
    }
}

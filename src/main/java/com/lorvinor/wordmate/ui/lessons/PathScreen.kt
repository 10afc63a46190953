/*
 * Shows the lesson path for one learning level of the target language and swaps to a single
 * lesson's word list when a lesson is tapped. PathPane reads three state flows: the words model,
 * study progress and the loaded lesson paths. It fetches the path for the chosen level in an
 * effect, derives each lesson's status from the study card states through LessonPath.statuses, and
 * groups the level's lessons into unit cards. Setting `open` replaces the whole path with
 * LessonPane until its back callback clears it. Locked levels and units offer a checkpoint test
 * through CheckpointButton, which hands a rank range to onOpenTest.
 */
package com.lorvinor.wordmate.ui.lessons

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.LessonPath
import com.lorvinor.wordmate.domain.LessonStatus
import com.lorvinor.wordmate.domain.LessonWord
import com.lorvinor.wordmate.domain.SupportedLanguages
import com.lorvinor.wordmate.domain.active
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.FilterBar
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.vm.VocabTestMode
import com.lorvinor.wordmate.vm.WordsViewModel
import kotlinx.coroutines.launch

/** The lesson path: one learning level at a time, split into unit cards that fill and unlock. */
@Composable
internal fun PathPane(model: WordsViewModel, context: PathContext) {
    // Supplies the target language and the active language entry, and recomposes the pane whenever
    // the model state changes.
    val wordsState by model.state.collectAsStateWithLifecycle()
    val study by context.study.state.collectAsStateWithLifecycle()
    val lessonState by context.lessons.paths.collectAsStateWithLifecycle()
    val active = wordsState.languages.active
    // The key-less remember keeps the user's chosen level across recompositions. Later changes to
    // the active language's level don't reset it, and Beginner is used only when there is no
    // active language.
    var level by remember { mutableStateOf(active?.level ?: LearningLevel.Beginner) }
    // Unit numbers whose cards show their lesson rows. An empty set is the load effect's cue to
    // expand the current unit.
    var expanded by remember { mutableStateOf(setOf<Int>()) }
    // Holds the status captured at tap time, so LessonPane keeps that status even if study
    // progress changes while it is shown.
    var open by remember { mutableStateOf<Pair<Lesson, LessonStatus>?>(null) }
    // Holds a message key from messageKey(), which errorText turns into banner text.
    var error by remember { mutableStateOf<String?>(null) }

    // While a lesson is open, nothing below is composed. The load effect therefore leaves
    // composition, and it runs again when back clears `open`.
    open?.let { (lesson, status) ->
        LessonPane(context, lesson, status) { open = null }
        return
    }
    // Languages without a dictionary have no lesson path.
    if (wordsState.targetLang !in SupportedLanguages.withDictionary) {
        Text(
            stringResource(R.string.level_none),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(20.dp),
        )
        return
    }

    // Reload when the level changes or the paths are emptied.
    LaunchedEffect(level, lessonState.isEmpty()) {
        error = null
        // This call sits outside runCatching, so only failures from path() are caught into
        // `error`.
        context.lessons.follow(wordsState.targetLang)
        // The returned list only picks which unit to expand. The cards themselves are drawn from
        // lessonState further down.
        runCatching { context.lessons.path(level) }
            .onSuccess { lessons ->
                val byId = LessonPath.statuses(lessons, study.cardStates)
                // The first lesson of this level that is open but not complete. For example, if
                // units 1 and 2 are done and unit 3 has an Available lesson, unit 3 is expanded.
                val current =
                    lessons.firstOrNull { lesson ->
                        lesson.level == level && byId[lesson.id]?.let { it.isOpen && !it.isComplete } == true
                    }
                // Expansion happens only when nothing is expanded yet, so a reload never overrides
                // units the user toggled. With no current lesson, unit 1 opens.
                if (expanded.isEmpty()) expanded = setOf(current?.unit ?: 1)
            }.onFailure { error = it.messageKey() }
    }

    // A null entry means this level hasn't loaded yet, and a spinner is shown.
    val lessons = lessonState[level]
    val statuses =
        remember(lessons, study.cards) {
            lessons?.let { LessonPath.statuses(it, study.cardStates) } ?: emptyMap()
        }
    // Statuses are computed over the whole returned list, but only lessons tagged with the
    // selected level are turned into cards.
    val thisLevel = lessons?.filter { it.level == level }.orEmpty()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // Every LearningLevel is offered. Picking one sets `level`, which restarts the load
            // effect.
            FilterBar(LearningLevel.entries.map { it to stringResource(it.titleRes) }, level, { level = it })
        }
        // The placement prompt appears when there is no active language or it has no placedAt
        // value.
        if (active?.placedAt == null) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().glass().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(stringResource(R.string.placement_prompt_title), fontWeight = FontWeight.SemiBold)
                    Text(
                        stringResource(R.string.placement_prompt_body),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    PrimaryButton(
                        stringResource(R.string.placement_start),
                        { context.onOpenTest(VocabTestMode.Placement) },
                    )
                }
            }
        }
        if (lessons == null) {
            // nothing to show yet; LaunchedEffect above is still running
            item { CircularProgressIndicator() }
        } else {
            // The level checkpoint is offered only when the level's first lesson is Locked. It
            // covers every lesson of this level.
            if (thisLevel.isNotEmpty() && statuses[thisLevel.first().id] == LessonStatus.Locked) {
                item { CheckpointButton(R.string.checkpoint_level, thisLevel, level, context.onOpenTest) }
            }
            // groupBy keeps the lessons' order inside each unit, and toSortedMap lists units in
            // ascending number whatever order they arrive in. No group is ever empty.
            val groups = thisLevel.groupBy { it.unit }
            for ((unit, unitLessons) in groups.toSortedMap()) {
                // The per-unit key keeps each card's item identity stable while the lists reload.
                item(key = "unit-$unit") {
                    UnitCard(
                        unit = unit,
                        lessons = unitLessons,
                        statuses = statuses,
                        level = level,
                        expanded = unit in expanded,
                        onToggle = { expanded = if (unit in expanded) expanded - unit else expanded + unit },
                        onOpenTest = context.onOpenTest,
                        onOpen = { lesson, status -> open = lesson to status },
                    )
                }
            }
        }
        item { ErrorBanner(errorText(error)) }
    }
}

/**
 * Draws one unit: a tappable header with its icon and progress, an optional unit checkpoint, and,
 * when expanded, one row per lesson.
 */
@Composable
private fun UnitCard(
    unit: Int,
    lessons: List<Lesson>,
    statuses: Map<String, LessonStatus>,
    level: LearningLevel,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpenTest: (VocabTestMode) -> Unit,
    onOpen: (Lesson, LessonStatus) -> Unit,
) {
    // Lessons with no status entry count as not complete.
    val done = lessons.count { statuses[it.id]?.isComplete == true }
    // The unit counts as locked when its first lesson is Locked, even if later lessons aren't. An
    // empty list also counts as locked.
    val locked = lessons.firstOrNull()?.let { statuses[it.id] == LessonStatus.Locked } ?: true
    Column(
        modifier = Modifier.fillMaxWidth().glass().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Locked is checked first, so a locked unit shows the lock icon even when every lesson
            // is complete.
            Icon(
                when {
                    locked -> Icons.Filled.Lock
                    done == lessons.size -> Icons.Filled.CheckCircle
                    else -> Icons.Filled.Star
                },
                contentDescription = null,
                tint = if (locked) MaterialTheme.colorScheme.outline else Brand.violet,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.unit_title, unit),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // For example, 3 of 4 lessons done gives 0.75. Groups from PathPane are never
                // empty, so the division is never by zero here.
                LinearProgressIndicator(
                    progress = { done.toFloat() / lessons.size },
                    modifier = Modifier.fillMaxWidth(),
                    color = Brand.violet,
                )
                Text(
                    stringResource(R.string.unit_progress, done, lessons.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only shows the expansion state. Tapping the whole header row is what toggles it.
            Icon(if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null)
        }
        // A locked unit gets a checkpoint limited to its own lessons.
        if (locked) {
            CheckpointButton(R.string.checkpoint_unit, lessons, level, onOpenTest)
        }
        if (expanded) {
            for (lesson in lessons) {
                // A lesson with no status entry is treated as Locked, so it is dimmed and can't be
                // tapped.
                val status = statuses[lesson.id] ?: LessonStatus.Locked
                Row(
                    Modifier
                        .fillMaxWidth()
                        .alpha(if (status == LessonStatus.Locked) 0.5f else 1f)
                        .clickable(enabled = status.isOpen) { onOpen(lesson, status) }
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StatusIcon(status)
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.lesson_title, lesson.lesson), fontWeight = FontWeight.SemiBold)
                        Text(
                            lesson.title,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // A Started lesson shows its learned and total counts, e.g. 4/10. A Known
                    // lesson shows a label, and other statuses show nothing.
                    when (status) {
                        is LessonStatus.Started -> {
                            Text("${status.learned}/${status.total}", style = MaterialTheme.typography.bodySmall)
                        }
                        LessonStatus.Known ->
                            Text(
                                stringResource(R.string.lesson_known),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        else -> Unit
                    }
                }
            }
        }
    }
}

/**
 * Maps a lesson status to an icon and tint. Because the when is an expression with no else branch,
 * each new status type needs a branch here.
 */
@Composable
private fun StatusIcon(status: LessonStatus) {
    val (icon, tint) =
        when (status) {
            LessonStatus.Locked -> Icons.Filled.Lock to MaterialTheme.colorScheme.outline
            LessonStatus.Available -> Icons.Filled.PlayArrow to Brand.violet
            is LessonStatus.Started -> Icons.Filled.Star to Brand.violet
            // Done uses a fixed green and Known uses the outline tint, so lessons finished through
            // study look different from those marked known.
            LessonStatus.Done -> Icons.Filled.CheckCircle to Color(0xFF30A46C)
            LessonStatus.Known -> Icons.Filled.CheckCircle to MaterialTheme.colorScheme.outline
        }
    Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.width(30.dp))
}

@Composable
private fun CheckpointButton(
    title: Int,
    lessons: List<Lesson>,
    level: LearningLevel,
    onOpenTest: (VocabTestMode) -> Unit,
) {
    // Fall back to the level's rank range when the lessons carry no ranks.
    val low = lessons.mapNotNull { it.minRank }.minOrNull() ?: level.ranks.first
    val high = lessons.mapNotNull { it.maxRank }.maxOrNull() ?: level.ranks.last
    OutlinedButton(
        { onOpenTest(VocabTestMode.Checkpoint(low..high, lessons.last().seq)) },
        Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(title), color = Brand.violet, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows one lesson's words, marks the learned ones, and offers a button to study it. Back returns
 * to the path.
 */
@Composable
private fun LessonPane(
    context: PathContext,
    lesson: Lesson,
    status: LessonStatus,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null words with no error means loading. Null words with an error means the load failed, and
    // only the banner shows.
    var words by remember { mutableStateOf<List<LessonWord>?>(null) }
    var starting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val study by context.study.state.collectAsStateWithLifecycle()
    // Keyed on the lesson id, so the words reload only when a different lesson is shown.
    LaunchedEffect(lesson.id) {
        runCatching { context.lessons.words(lesson) }
            .onSuccess { words = it }.onFailure { error = it.messageKey() }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Column {
                Text(
                    stringResource(R.string.lesson_title, lesson.lesson),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    stringResource(R.string.lesson_heading, stringResource(lesson.level.titleRes), lesson.unit, lesson.lesson),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val list = words
            // A spinner shows only while neither words nor an error has arrived.
            if (list == null && error == null) {
                item { CircularProgressIndicator() }
            } else if (list != null) {
                // Rows are keyed by word id, and that id is also used to look up the word's card
                // state below.
                items(list, key = { it.id }) { item ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).glass().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(item.word, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                            item.sense?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // A word is known once its card is learned, or when the whole lesson is.
                        if (status == LessonStatus.Known || study.cardStates[item.id]?.let(LessonPath::isLearned) == true) {
                            Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = Brand.violet)
                        }
                    }
                }
            }
            item { ErrorBanner(errorText(error)) }
        }

        // A Done lesson shows a completion note instead of the button. Known lessons still get the
        // study button.
        if (status == LessonStatus.Done) {
            Text(
                stringResource(R.string.lesson_done),
                color = Color(0xFF30A46C),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().padding(20.dp),
            )
        } else {
            // A Started lesson is labelled continue. Available and Known lessons are labelled
            // study.
            val label = stringResource(if (status is LessonStatus.Started) R.string.lesson_continue else R.string.lesson_study)
            PrimaryButton(
                label,
                {
                    // Setting starting shows loading and disables the button, so a second tap
                    // can't launch another onStudy call while one is running.
                    starting = true
                    error = null
                    // The scope belongs to LessonPane's composition, so leaving the pane cancels a
                    // running onStudy call.
                    scope.launch {
                        // onStudy starts the lesson and opens its cards.
                        runCatching { context.onStudy(lesson) }
                            .onFailure {
                                error = it.messageKey()
                            }
                        // Starting is reset whether onStudy succeeded or threw, which re-enables
                        // the button.
                        starting = false
                    }
                },
                loading = starting,
                enabled = !starting,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
        }
    }
}

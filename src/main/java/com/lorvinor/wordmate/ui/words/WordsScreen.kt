/*
 * Renders the Words tab: it collects the view model's state, narrows the visible cards by origin
 * filter and search query, groups them, and lays out a lazy list with one header item, one item
 * per group and an optional loading or empty item. Screen-local state lives in WordsScreen and is
 * passed down: the collapsed and showAll sets go to each group item, selected opens the detail
 * sheet, and showAdd and error are shared with the sheets and helpers. Three modal sheets open
 * from flags: add language, add words and word detail. The add sheet switches by tab between
 * TypePane, TopicsPane and PathPane, and the first two and WordDetail run view-model calls in
 * their own coroutine scopes and write failure text into the shared error state. InputField wraps
 * a BasicTextField in GlassField for search, word entry and notes.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Enrichment
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.WordGroup
import com.lorvinor.wordmate.domain.WordOrigin
import com.lorvinor.wordmate.domain.from
import com.lorvinor.wordmate.domain.grouped
import com.lorvinor.wordmate.domain.matching
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.currentLocale
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.FilterBar
import com.lorvinor.wordmate.ui.design.GlassField
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.Toast
import com.lorvinor.wordmate.ui.design.WordPreviewCard
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.design.rememberToast
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.lessons.PathContext
import com.lorvinor.wordmate.ui.lessons.PathPane
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.textFor
import com.lorvinor.wordmate.ui.voice.WordVoicesSection
import com.lorvinor.wordmate.vm.WordsViewModel

import kotlinx.coroutines.launch

/** The add sheet's three ways to add words, in tab order. */
private enum class AddMode { Type, Topics, Levels }

/**
 * The Words tab: the learning languages, a search and an origin filter over your words, a count
 * per group and one section per group. The add button opens a sheet to type a word, take a topic's
 * words or follow the lesson path; a tapped word opens its detail sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WordsScreen(
    model: WordsViewModel,
    partners: Map<String, String>,
    pathContext: PathContext,
    onStudy: ((List<WordCard>) -> Unit)?,
) {
    // Collection runs only while the lifecycle is at least STARTED, and each read of state below
    // recomposes when the view model emits.
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val toast = rememberToast()
    val listState = rememberLazyListState()
    // Only the query uses rememberSaveable, so it survives configuration changes and process
    // recreation, while origin, the group sets, the selection and the sheet flags reset to their
    // defaults.
    var query by rememberSaveable { mutableStateOf("") }
    var origin by remember { mutableStateOf<WordOrigin>(WordOrigin.All) }
    // The sets are immutable and sit in MutableState, so a change is seen only when a whole new
    // set is assigned; WordsScreenItem receives the state objects themselves.
    val collapsed = remember { mutableStateOf(setOf<WordGroup>()) }
    val showAll = remember { mutableStateOf(setOf<WordGroup>()) }
    val selected = remember { mutableStateOf<WordCard?>(null) }
    // Kept as a MutableState rather than a delegate so the same object can be handed to
    // closeAddAndStudy and read by the FAB, both sheets' checks and the error banner.
    val showAdd = remember { mutableStateOf(false) }
    var showAddLanguage by remember { mutableStateOf(false) }
    // The message of a failed action: shown in the open sheet, or on the list when none is open.
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once per entry into composition; because it checks loaded,
    // coming back to an already loaded tab does not load again.
    LaunchedEffect(Unit) { if (!state.loaded) model.load() }

    // The path in the add sheet studies in this screen's scope: the sheet closes first, and that
    // must not cancel the lesson's start.
    val paneContext = remember(pathContext) {
        // Rebuilt only when a different pathContext arrives; lessons, study and onOpenTest pass
        // through unchanged and only the study callback is replaced.
        PathContext(
            pathContext.lessons,
            pathContext.study,
            { lesson ->
                scope.launch {
                    // closeAddAndStudy clears showAdd before calling onStudy, so a failure caught
                    // here lands in error after the add sheet is gone and shows on the list
                    // banner, unless a word detail sheet is open.
                    runCatching { closeAddAndStudy(lesson, pathContext, showAdd) }
                        .onFailure { error.value = context.textFor(it.messageKey()) }
                }
            },
            pathContext.onOpenTest,
        )
    }

    // Recomputed on every recomposition: the origin filter runs first, then the query match, then
    // grouping into pairs of a group and its cards.
    val groups = state.visibleCards.from(origin).matching(query).grouped()
    // One entry per WordGroup in enum order, including groups with no cards; for example, if only
    // one group matched with 3 cards, it maps to 3 and every other group maps to 0.
    val counts = WordGroup.entries.map { group -> group to (groups.firstOrNull { it.first == group }?.second?.size ?: 0) }
    // All and Mine always come first, followed by one From(id) entry per partner in the map's
    // iteration order, labelled with the partner's name.
    val origins = listOf(
        WordOrigin.All to stringResource(R.string.filter_all),
        WordOrigin.Mine to stringResource(R.string.words_filter_mine),
    ) + partners.map { (id, name) -> WordOrigin.From(id) to name }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Everything above the sections is item 0, so a group's section is its index + 1.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        stringResource(R.string.tab_words),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // The first callback forwards the chosen language to switchLanguage with one
                    // argument; the second only opens the add-language sheet below.
                    LanguageBar(state.languages, { model.switchLanguage(it) }, { showAddLanguage = true })
                    InputField(query, { query = it }, stringResource(R.string.words_search), WordsScreenSlots.searchIcon)
                    FilterBar(origins, origin, { origin = it })
                    // Two banners with two sources: this one shows the view model's own error key,
                    // and the next one shows failures from actions started on this screen.
                    ErrorBanner(errorText(state.errorKey))
                    if (!showAdd.value && selected.value == null) ErrorBanner(error.value)
                    // The value passed on is the group's position in the filtered groups list, not
                    // a LazyColumn index, and it is -1 when no filtered card belongs to that
                    // group.
                    GroupSummary(counts) { group ->
                        scope.launch { scrollToNextItem(listState, groups.indexOfFirst { it.first == group }) }
                    }
                }
            }
            // Keys come from each pair's first element, the WordGroup, through ItemKeyLookup;
            // LazyColumn needs them unique, and with stable keys a group's item keeps its state
            // when other groups appear or vanish ahead of it.
            items(
                count = groups.size,
                key = ItemKeyLookup({ (it as Pair<*, *>).first!! }, groups),
            ) { idx ->
                WordsScreenItem(this, idx, groups, partners, onStudy, collapsed, showAll, selected)
            }
            // The empty card checks visibleCards, not the filtered groups, so a search or filter
            // that matches nothing shows neither the card nor any section.
            if (!state.loaded) {
                item { CircularProgressIndicator() }
            } else if (state.visibleCards.isEmpty()) {
                item {
                    Column(
                        Modifier.fillMaxWidth().glass().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(stringResource(R.string.words_empty_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.words_empty_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // Clearing error before opening means a failure shown on the list does not reappear in the
        // add sheet's banner.
        FloatingActionButton(
            onClick = { error.value = null; showAdd.value = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            shape = CircleShape,
            containerColor = Brand.violet,
            content = WordsScreenSlots.addIcon,
        )
        // While the add sheet is open its own toast shows instead.
        if (!showAdd.value) {
            // The bottom padding lifts the toast away from the bottom edge, where the floating
            // button sits at the end.
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)) { Toast(toast) }
        }
    }

    if (showAddLanguage) {
        // skipPartiallyExpanded makes the sheet open fully expanded, with no half-height stop; the
        // other two sheets do the same.
        ModalBottomSheet(
            onDismissRequest = { showAddLanguage = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // The third argument is a suspend lambda that goes through applyLanguage to
            // switchLanguage with a code and a level, and the last one only clears
            // showAddLanguage.
            AddLanguageSheet(
                state.languages,
                model.explainLang,
                { code, level -> applyLanguage(model, code, level) },
                { showAddLanguage = false },
            )
        }
    }

    if (showAdd.value) {
        ModalBottomSheet(
            onDismissRequest = { showAdd.value = false; error.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // The sheet content leaves composition whenever showAdd is false, so each opening
            // starts again on the Type tab.
            var mode by remember { mutableStateOf(AddMode.Type) }
            // selectedTabIndex is the enum ordinal, so the Tab calls must stay in AddMode
            // declaration order for the indicator to match.
            PrimaryTabRow(selectedTabIndex = mode.ordinal) {
                Tab(mode == AddMode.Type, { mode = AddMode.Type }, text = WordsScreenSlots.addModeTypeText)
                Tab(mode == AddMode.Topics, { mode = AddMode.Topics }, text = WordsScreenSlots.addModeTopicsText)
                Tab(mode == AddMode.Levels, { mode = AddMode.Levels }, text = WordsScreenSlots.addModeLevelsText)
            }
            when (mode) {
                AddMode.Type -> TypePane(model, toast, error)
                AddMode.Topics -> TopicsPane(model, state, toast, error)
                // weight with fill = false lets the path pane take at most the remaining sheet
                // height without stretching to fill it, which leaves room for the toast row below.
                AddMode.Levels -> Box(Modifier.weight(1f, fill = false)) { PathPane(model, paneContext) }
            }
            Box(Modifier.fillMaxWidth().padding(bottom = 24.dp), contentAlignment = Alignment.Center) { Toast(toast) }
        }
    }

    // The sheet shows while a card is selected; both dismissing it and WordDetail's onClose clear
    // the selection, and dismissing also clears error.
    selected.value?.let { card ->
        ModalBottomSheet(
            onDismissRequest = { selected.value = null; error.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            WordDetail(model, card, { selected.value = null }, error)
        }
    }
}

/** Type a word, look it up, check the preview, add a note and save it to your words. */
@Composable
private fun TypePane(model: WordsViewModel, toast: MutableState<String?>, error: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The typed word survives recreation, while the note and the preview start empty again.
    val text = rememberSaveable { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<Enrichment?>(null) }
    var lookingUp by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }

    fun lookUp() {
        // This guard blocks blank input and a second lookup while one is running, for example when
        // Search is pressed on the keyboard and then the button is tapped.
        if (text.value.isBlank() || lookingUp) return
        // The preview is cleared before the lookup starts, so a failed lookup falls back to the
        // hint rather than showing the previous word.
        error.value = null; preview.value = null; lookingUp = true
        scope.launch {
            // The result becomes the preview on success, a failure becomes localized text through
            // its message key, and lookingUp is reset after either outcome.
            runCatching { model.lookUp(text.value) }
                .onSuccess { preview.value = it }
                .onFailure { error.value = context.textFor(it.messageKey()) }
            lookingUp = false
        }
    }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                // Passing onDone makes InputField show a Search key that runs lookUp.
                InputField(text.value, { text.value = it }, stringResource(R.string.add_word_placeholder), onDone = ::lookUp)
            }
            // The enabled check mirrors lookUp's own guard, so the button is disabled exactly when
            // a tap would return early.
            IconButton(
                onClick = ::lookUp,
                enabled = text.value.isNotBlank() && !lookingUp,
                modifier = Modifier.size(48.dp).background(Brand.gradient, CircleShape),
                content = WordsScreenSlots.addWordLookupIcon,
            )
        }
        val found = preview.value
        // The branch order matters: while lookingUp is true the spinner wins, and the hint shows
        // only when idle with no preview.
        when {
            lookingUp -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.add_word_looking_up), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            found == null -> Text(stringResource(R.string.add_word_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> {
                // A non-null translatedFrom only adds a notice above the preview card; the term
                // and gloss are shown either way.
                if (found.translatedFrom != null) {
                    Text(stringResource(R.string.add_word_translated), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                WordPreviewCard(found.term, found.gloss)
                // A word already in your deck is refused: no note and no save for it.
                if (model.contains(found.term.id)) {
                    Text(stringResource(R.string.add_word_already), color = Brand.violet, fontWeight = FontWeight.SemiBold)
                } else {
                    InputField(note.value, { note.value = it }, stringResource(R.string.add_word_note))
                    PrimaryButton(
                        stringResource(R.string.add_word_save),
                        {
                            // adding drives the button's loading state and is reset after
                            // typePaneAdd returns; the helper receives the note, preview and text
                            // states as well as the shared toast and error.
                            error.value = null; adding = true
                            scope.launch {
                                typePaneAdd(model, found, note, toast, context.resources, preview, text, context, error)
                                adding = false
                            }
                        },
                        loading = adding,
                    )
                }
            }
        }
        ErrorBanner(error.value)
    }
}

/** The active language's topics, each adding its next batch of words. */
@Composable
private fun TopicsPane(
    model: WordsViewModel,
    state: WordsViewModel.State,
    toast: MutableState<String?>,
    error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The language of the current locale picks each topic's displayed title.
    val uiLang = currentLocale().language
    // The id of the topic being added, or null when idle.
    val busy = remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (state.topics.isEmpty()) {
            Text(stringResource(R.string.topics_none), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        state.topics.forEach { topic ->
            Row(
                Modifier.fillMaxWidth().glass().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A topic without an emoji gets empty text, so the row keeps its layout.
                Text(topic.emoji.orEmpty(), fontSize = 28.sp)
                Column(Modifier.weight(1f)) {
                    Text(topic.title(uiLang), fontWeight = FontWeight.SemiBold)
                    Text(
                        stringResource(R.string.topic_words, topic.wordCount),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A topic that ran out of words offers no more.
                Button(
                    onClick = {
                        error.value = null; busy.value = topic.id
                        scope.launch { topicsPaneAdd(model, topic, toast, context.resources, context, error, busy) }
                    },
                    enabled = busy.value == null && topic.id !in state.exhaustedTopics,
                    shape = CircleShape,
                ) {
                    // Only the row whose id matches busy shows a spinner; because any non-null
                    // busy disables every button, one topic is added at a time, and busy itself is
                    // handed to topicsPaneAdd.
                    if (busy.value == topic.id) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.topic_add), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        ErrorBanner(error.value)
    }
}

/** One word: its preview, its voices, your note, and delete. */
@Composable
private fun WordDetail(model: WordsViewModel, card: WordCard, onClose: () -> Unit, error: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on card.id, so opening a different card resets both the saved copy and the draft to
    // that card's note, with a missing note read as an empty string.
    val saved = remember(card.id) { mutableStateOf(card.note.orEmpty()) }
    val note = remember(card.id) { mutableStateOf(saved.value) }
    // saving is not keyed on the card; it is passed to noteEditorSave together with the draft and
    // the saved copy.
    val saving = remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        WordPreviewCard(card.term, card.gloss)
        WordVoicesSection(card.term)
        Column(
            Modifier.fillMaxWidth().glass().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.word_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            InputField(note.value, { note.value = it }, stringResource(R.string.word_note_placeholder), singleLine = false)
            // Save is offered only while the note differs from the saved one.
            if (note.value != saved.value) {
                Button(
                    onClick = {
                        error.value = null; saving.value = true
                        scope.launch {
                            // The save lambda catches failures itself and turns them into error
                            // text, so noteEditorSave receives a callback that does not throw for
                            // a failed update.
                            noteEditorSave(
                                { text ->
                                    runCatching { model.updateNote(card, text) }
                                        .onFailure { error.value = context.textFor(it.messageKey()) }
                                },
                                note, saved, saving,
                            )
                        }
                    },
                    enabled = !saving.value,
                    shape = CircleShape,
                    content = WordsScreenSlots.saveButtonText,
                )
            }
        }
        TextButton(
            onClick = {
                error.value = null; deleting = true
                scope.launch {
                    // onClose is handed to the delete helper, and deleting is reset after it
                    // returns, which re-enables the button.
                    wordDetailDelete(model, card, onClose, context, error)
                    deleting = false
                }
            },
            enabled = !deleting,
            modifier = Modifier.fillMaxWidth(),
            content = WordsScreenSlots.deleteButtonContent,
        )
        ErrorBanner(error.value)
    }
}

/** A glass text field with a placeholder. */
@Composable
private fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadingIcon: @Composable () -> Unit = WordsScreenSlots.emptyContent,
    singleLine: Boolean = true,
    onDone: (() -> Unit)? = null,
) {
    // The IME action is Search only when onDone is given, and only onSearch is wired, so fields
    // without onDone run nothing from the keyboard action.
    GlassField(leadingIcon = leadingIcon) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
            keyboardOptions = KeyboardOptions(imeAction = if (onDone != null) ImeAction.Search else ImeAction.Default),
            keyboardActions = KeyboardActions(onSearch = { onDone?.invoke() }),
            singleLine = singleLine,
            cursorBrush = SolidColor(Brand.violet),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    // The placeholder is drawn only while value is empty and is emitted before the
                    // inner field.
                    Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                inner()
            },
        )
    }
}

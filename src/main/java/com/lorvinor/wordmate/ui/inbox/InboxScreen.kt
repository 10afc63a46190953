/*
 * Renders the inbox of voice checks and their results, incoming quizzes, the results of the
 * user's quizzes and shared words grouped by term, from an
 * InboxViewModel's state. InboxScreen collects that state and asks the model to load once if it
 * has not loaded yet. It then shows only the title, an empty-state message with any error, or a
 * lazy list. The list narrows the word groups by the selected sender. Remembered local state holds
 * the sender selection, the group being answered, an error key, a toast and the result whose report
 * sheet is open; taps write to it and the next recomposition reacts.
 *
 * SendWordSheet:
 * Lets the user pick a word and send it, with an optional message and voice recording, to the
 * partner in a PairSummary. On entering composition it fetches the user's own cards. The sheet
 * then offers either those cards, filtered to the selected target language, or a free lookup
 * through model.words' enrichment. Both paths fill the same selectedTerm and selectedGloss, and the
 * preview, message field, recorder and send button appear only once selectedTerm is set. Sending
 * may first wait on a ConsentGate that it shares with ConsentDialog, then sends the word and
 * shows success in place or failure in the error banner.
 */
package com.lorvinor.wordmate.ui.inbox

import android.content.res.Resources
import android.icu.text.ListFormatter
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Gloss
import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.domain.QuizResult
import com.lorvinor.wordmate.domain.ShareGloss
import com.lorvinor.wordmate.domain.SharedWordGroup
import com.lorvinor.wordmate.domain.SupportedLanguages
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.domain.VoiceInboxItem
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.senders
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.currentLocale
import com.lorvinor.wordmate.ui.design.Avatar
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.FilterBar
import com.lorvinor.wordmate.ui.design.GlassField
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.SpeakButton
import com.lorvinor.wordmate.ui.design.Toast
import com.lorvinor.wordmate.ui.design.WordPreviewCard
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.design.rememberToast
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.voice.ConsentDialog
import com.lorvinor.wordmate.ui.voice.ConsentGate
import com.lorvinor.wordmate.ui.voice.LocalVoice
import com.lorvinor.wordmate.ui.voice.RecorderControl
import com.lorvinor.wordmate.ui.voice.VoiceClipButton
import com.lorvinor.wordmate.ui.voice.VoicePlayer
import com.lorvinor.wordmate.ui.voice.rememberVoiceRecorder
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.VoiceViewModel
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tint for the check icon and text of the confirmation row shown after a successful send.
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
    // A null filter means no narrowing by sender; a sender id keeps the word groups that sender
    // shared.
    var senderFilter by remember { mutableStateOf<String?>(null) }
    // Transient confirmation toast.
    val toast = rememberToast()
    // Holds the id of the word group whose respond call is in flight, so only that card shows as
    // busy; null means none is.
    val busy = remember { mutableStateOf<String?>(null) }
    val errorKeyState = remember { mutableStateOf<String?>(null) }
    val errorKey by errorKeyState
    // Non-null opens the report sheet at the bottom of this function for this result; dismissing
    // the sheet sets it back to null.
    val openResultState = remember { mutableStateOf<QuizResult?>(null) }
    var openResult by openResultState
    // Toggles playback of the voice note at the given path through the shared player.
    val playVoice: (String) -> Unit = remember(model, context) {
        { path -> VoicePlayer.toggle(context, path) { downloadVoice(model, path) } }
    }

    // Recomputed on every recomposition; each entry is a pair of the sender id and the name shown
    // on its chip.
    val senders = state.sharedWords.senders()

    // Drop a sender selection that is no longer among the senders.
    if (senderFilter != null && senders.none { it.first == senderFilter }) {
        senderFilter = null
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
                    // The load error banner appears only in the empty branch; a populated list
                    // shows only the error of answering a word.
                    ErrorBanner(errorText(state.errorKey))
                }
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keys carry a prefix per item kind so equal ids across kinds stay unique within the
                    // one LazyColumn.
                    items(
                        state.voiceItems.size,
                        ItemKeyLookup({ "v${(it as VoiceInboxItem).id}" }, state.voiceItems),
                    ) { index -> VoiceInboxItemContent(state.voiceItems, model, playVoice).invoke(this, index) }
                    items(
                        state.quizzes.size,
                        ItemKeyLookup({ "q${(it as IncomingQuiz).id}" }, state.quizzes),
                    ) { index -> InboxQuizItem(index, state.quizzes, onOpenQuiz) }
                    // Opening a report only stores the result; the sheet below reacts to that
                    // state.
                    items(
                        state.results.size,
                        ItemKeyLookup({ "r${(it as QuizResult).id}" }, state.results),
                    ) { index -> QuizResultItem(state.results, openResultState).invoke(this, index) }
                    // The bar appears only when two or more distinct senders exist; its leading null
                    // option stands for All.
                    if (senders.size > 1) item("senders") {
                        val options = listOf<Pair<String?, String>>(null to stringResource(R.string.filter_all)) + senders
                        FilterBar(options, senderFilter, { senderFilter = it })
                    }
                    // Only word groups are filtered; voice items, quizzes and results above are always
                    // shown in full.
                    val groups = state.groups.filter { group ->
                        val s = senderFilter
                        // A group with several senders matches if the chosen sender is any one of them.
                        s == null || s in group.senderIds
                    }
                    items(
                        groups.size,
                        ItemKeyLookup({ "w${(it as SharedWordGroup).id}" }, groups),
                    ) { index ->
                        SharedWordGroupItem(groups, playVoice, scope, model, onWordAdded, toast, resources, busy, errorKeyState).invoke(this, index)
                    }
                    item { ErrorBanner(errorText(errorKey)) }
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
    openResult?.let {
        // skipPartiallyExpanded opens the sheet fully at once; the sheet lives outside the Box and
        // overlays the whole screen.
        ModalBottomSheet(
            onDismissRequest = { openResult = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) { QuizReportSheet(model, it) }
    }
}

// Accepts or declines a shared word group; an accepted group notifies the parent and shows a toast.
internal fun respond(
    scope: CoroutineScope,
    errorKey: MutableState<String?>,
    busy: MutableState<String?>,
    model: InboxViewModel,
    onWordAdded: () -> Unit,
    toast: MutableState<String?>,
    resources: Resources,
    group: SharedWordGroup,
    accept: Boolean,
) {
    // Clears any old banner first so it is not shown next to the result of a new attempt.
    errorKey.value = null
    busy.value = group.id
    scope.launch {
        runCatching { model.respond(group, accept) }
            .onSuccess {
                if (accept) {
                    onWordAdded()
                    toast.value = resources.getString(R.string.inbox_added_toast)
                }
            }
            .onFailure { errorKey.value = it.messageKey() }
        // Reached after both success and failure because runCatching catches the exception, so
        // the card always leaves its busy state.
        busy.value = null
    }
}

/*
 * Renders one incoming quiz as a card row: a gradient badge, two text lines filled from string
 * resources with the quiz's sender, question count and expiry, and a start pill. Only the start
 * pill calls the supplied start callback; the rest of the row does not respond to taps.
 */
// One incoming quiz row with its badge, title, expiry line and start button.
@Composable
internal fun QuizCard(quiz: IncomingQuiz, start: () -> Unit) {
    // The glass modifier comes before padding, so its styling covers the whole card while the 14
    // dp padding insets the content.
    Row(
        Modifier.fillMaxWidth().glass().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Quiz badge on the brand gradient
        Box(
            Modifier.size(52.dp).background(Brand.gradient, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("\u2753", fontSize = 24.sp) }
        // Weight 1f gives this column all the width left after the fixed 52 dp badge and the
        // button, so a long title wraps here instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            // The sender name and question count fill the quiz_incoming format in that order, so
            // its placeholders must expect them in that order.
            Text(
                stringResource(R.string.quiz_incoming, quiz.fromName, quiz.questionCount),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The expiry timestamp passes through relative before it is inserted into
            // quiz_expires.
            Text(
                stringResource(R.string.quiz_expires, relative(quiz.expiresAt)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Background and clickable come before padding, so both cover the padded area and the
        // whole pill responds to taps.
        Text(
            stringResource(R.string.quiz_start),
            Modifier.background(Brand.gradient, CircleShape)
                .clickable(onClick = start)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
internal fun SharedWordCard(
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
                    .background(Brand.violet.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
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
                        Brand.coral,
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
                Text(stringResource(R.string.inbox_dismiss))
            }
            Box(Modifier.weight(1f)) {
                PrimaryButton(stringResource(R.string.inbox_add), { respond(true) }, loading = busy)
            }
        }
    }
}

/**
 * Sheet for sending a word to the partner of [pair]: pick one of your own cards or look a word up,
 * add a message and an optional recording, then send it.
 */
@Composable
fun SendWordSheet(
    pair: PairSummary,
    model: InboxViewModel,
    myNativeLang: String,
    onSent: () -> Unit,
) {
    // This scope is tied to the sheet's composition, so the lookup and send coroutines launched
    // from it are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()

    // Starts on the partner's primary target language, which may be null; everything that depends
    // on it goes through lang?.let or a null fallback.
    var selectedLang by remember { mutableStateOf(pair.partner.targetLang) }
    val name = pair.partner.displayName
    val locale = currentLocale()
    // A snapshot for this composition; the lambdas built below capture it, so a tab change takes
    // effect on the next recomposition.
    val lang = selectedLang

    // True selects the own-cards tab (index 0), false selects the lookup tab (index 1).
    var mineMode by remember { mutableStateOf(true) }
    var myCards by remember { mutableStateOf<List<WordCard>>(emptyList()) }

    // Held as MutableState objects, so the lookup and send helpers below write to the same holders
    // that this sheet reads.
    val selectedTermState = remember { mutableStateOf<Term?>(null) }
    var selectedTerm by selectedTermState
    val selectedGlossState = remember { mutableStateOf<Gloss?>(null) }
    var selectedGloss by selectedGlossState
    val lookup = remember { mutableStateOf("") }
    val lookingState = remember { mutableStateOf(false) }
    val looking by lookingState

    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val voice = LocalVoice.current
    val voiceState = voice?.state?.collectAsStateWithLifecycle()
    val consented = voiceState?.value?.hasConsent == true
    // Obtained with the selected term's id, or null while nothing is selected; the same recorder
    // is passed to RecorderControl and to the send.
    val recorder = rememberVoiceRecorder(selectedTerm?.id)
    val gate = remember { ConsentGate() }

    // sending drives the button's loading state, sent disables the button and shows the
    // confirmation row, and error feeds ErrorBanner.
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val sentState = remember { mutableStateOf(false) }
    var sent by sentState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Without any own card in the target language, start on the lookup tab.
    LaunchedEffect(Unit) {
        // A failed fetch is swallowed into an empty list, which makes hasCommon false below and so
        // opens the lookup tab instead of showing an error.
        myCards = try {
            model.words.fetchCards(myNativeLang)
        } catch (e: Throwable) {
            emptyList()
        }
        // Keyed on Unit, this runs once, and lang here is the value from the first composition,
        // i.e. the partner's initial target language. For example, if every card is in a language
        // other than that one, mineMode becomes false; later language tab changes do not re-run
        // this check.
        val hasCommon = myCards.any { it.term.lang == lang }
        if (!hasCommon) mineMode = false
    }

    Column(
        modifier = Modifier
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.send_word_title, name),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )

        // The hint line appears only when a language is selected.
        lang?.let { l ->
            val n = SupportedLanguages.inlineName(l, locale)
            val tip = stringResource(R.string.send_word_hint, name, n)
            Text(
                "${SupportedLanguages.flag(l)} $tip",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        val targets = pair.partner.targetLangs
        // The language tabs are shown only when the partner has two or more target languages.
        if (targets.size > 1) {
            // indexOf returns -1 when lang is null or not in targets, and coerceAtLeast(0) turns
            // that into tab 0 so the row always has a valid index.
            val tabIdx = targets.indexOf(lang).coerceAtLeast(0)
            SecondaryTabRow(selectedTabIndex = tabIdx) {
                // Switching language clears the selected term, which hides the preview and send
                // controls until a word in the new language is chosen.
                targets.forEach { t ->
                    Tab(
                        selected = t == lang,
                        onClick = {
                            selectedLang = t
                            selectedTerm = null
                            error = null
                        },
                        text = { Text("${SupportedLanguages.flag(t)} ${SupportedLanguages.displayName(t, locale)}") },
                    )
                }
            }
        }

        // Changing mode also clears selectedTerm, so a term picked in one mode is never sent from
        // the other.
        SecondaryTabRow(selectedTabIndex = if (mineMode) 0 else 1) {
            Tab(
                selected = mineMode,
                onClick = { mineMode = true; selectedTerm = null },
                text = { Text(stringResource(R.string.send_mode_mine)) },
            )
            Tab(
                selected = !mineMode,
                onClick = { mineMode = false; selectedTerm = null },
                text = { Text(stringResource(R.string.send_mode_new)) },
            )
        }

        if (mineMode) {
            // Recomputed on every composition from the full card list, so switching language
            // re-filters without fetching again.
            val mine = myCards.filter { it.term.lang == lang }
            if (mine.isEmpty()) {
                // Falls back to an empty name when no language is selected.
                val n = lang?.let { SupportedLanguages.inlineName(it, locale) }.orEmpty()
                Text(
                    stringResource(R.string.send_no_common, n),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth().glass().padding(16.dp),
                )
            } else {
                mine.forEach { card ->
                    val isSelected = selectedTerm?.id == card.term.id
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .glass()
                            .clickable {
                                // Takes the card's own gloss rather than fetching one, and resets
                                // sent so the send button is enabled again for the new word.
                                selectedTerm = card.term
                                selectedGloss = card.gloss
                                sent = false
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            card.term.text,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Empty when the card has no gloss or no meanings; with weight(1f) this
                        // text takes the remaining width and is ellipsized, keeping the check icon
                        // at the end of the row.
                        val first = card.gloss?.meanings?.firstOrNull().orEmpty()
                        Text(
                            first,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (isSelected) {
                            Icon(
                                Icons.Filled.CheckCircle,
                                contentDescription = null,
                                tint = Brand.violet,
                            )
                        }
                    }
                }
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(Modifier.weight(1f)) {
                    // The leading label shows the language's flag, or a globe when no language is
                    // selected.
                    GlassField({ Text(lang?.let { SupportedLanguages.flag(it) } ?: "🌐") }) {
                        sendWordSheetField(lang, scope, myNativeLang, pair, model, lookup, lookingState, errorState, selectedTermState, selectedGlossState, sentState)
                    }
                }
                // Triggers the same lookUp as the keyboard's search action.
                IconButton(
                    onClick = { lookUp(lang, scope, lookingState, lookup, errorState, myNativeLang, pair, model, selectedTermState, selectedGlossState, sentState) },
                    modifier = Modifier
                        .size(54.dp)
                        .background(Brand.gradient, CircleShape),
                ) {
                    // The spinner replaces the search icon for as long as looking is true.
                    if (looking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            Icons.Filled.Search,
                            contentDescription = stringResource(R.string.add_word_lookup),
                            tint = Color.White,
                        )
                    }
                }
            }
        }

        // Everything below, up to the send button, exists only while a term is selected.
        selectedTerm?.let { t ->
            WordPreviewCard(term = t, gloss = selectedGloss)
            GlassField({ Text("💬") }) {
                BasicTextField(
                    value = message,
                    onValueChange = { message = it },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                    maxLines = 3,
                    cursorBrush = SolidColor(Brand.violet),
                    decorationBox = { inner ->
                        if (message.isEmpty()) {
                            Text(
                                stringResource(R.string.send_message),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        inner()
                    },
                )
            }

            // The recording section is omitted when no LocalVoice is provided.
            if (voice != null) {
                Column(
                    Modifier.fillMaxWidth().glass().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        stringResource(R.string.send_word_voice),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Plays the selected term in its own language next to the recorder.
                        SpeakButton(text = t.text, lang = t.lang)
                        RecorderControl(recorder = recorder)
                    }
                }
            }

            // After a successful send the label becomes the sent message and the button stays
            // disabled until a new card or lookup resets sent.
            PrimaryButton(
                text = if (sent) stringResource(R.string.send_sent_toast, name) else stringResource(R.string.send_button),
                onClick = {
                    // Waits on the gate only when voice is available, consent is not yet recorded,
                    // and the recorder holds a take; a send without a recording skips the gate.
                    sendWordSheetConfirm(recorder, gate, voice, consented, scope, this@Column, messageState, sendingState, model, pair, t, sentState, errorState) {
                        // Runs only if the send went through; the message is cleared and the
                        // recording discarded before onSent is called.
                        message = ""
                        recorder.discard()
                        onSent()
                    }
                },
                enabled = !sent,
                loading = sending,
            )
        }

        // Shows the latest lookup or send failure; both paths clear error before starting.
        ErrorBanner(errorText(error))
        // Receives the same gate the send goes through, so the dialog can run the held send.
        ConsentDialog(gate = gate, model = voice)

        // A second confirmation below the form, shown for as long as sent stays true.
        if (sent) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = Green)
                Text(
                    stringResource(R.string.send_sent_toast, name),
                    color = Green,
                )
            }
        }
    }
}

/*
 * Drives the inbox's word-sending sheet. A single-line field edits the query, and the keyboard
 * search action calls lookUp, which enriches the word in a coroutine and writes the term, gloss,
 * error key and busy flag back into shared MutableState holders. The field and lookup must receive
 * the same holder objects so results show in the sheet. Confirming goes through a consent gate,
 * whose block runs the confirm action with the recorder's current recording.
 */

/**
 * Reads the current value, so a call made during composition subscribes the caller to later
 * changes.
 */
private fun <T> readState(state: androidx.compose.runtime.State<T>): T = state.value

/**
 * Writes through the MutableState so that any composables reading it recompose.
 */
private fun <T> writeState(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

// Enriches the typed word for the partner and shows the resulting term and gloss.
private fun lookUp(
    target: String?,
    scope: CoroutineScope,
    looking: androidx.compose.runtime.MutableState<Boolean>,
    query: androidx.compose.runtime.MutableState<String>,
    errorKey: androidx.compose.runtime.MutableState<String?>,
    nativeLang: String,
    summary: com.lorvinor.wordmate.domain.PairSummary,
    model: InboxViewModel,
    selected: androidx.compose.runtime.MutableState<Term?>,
    selectedGloss: androidx.compose.runtime.MutableState<Gloss?>,
    sent: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Returns without work when there is no target language, a lookup is already running, or the
    // query is blank (for example "  "). The looking check stops repeated search presses from
    // starting overlapping requests.
    if (target == null || readState(looking) || readState(query).isBlank()) return
    // Clears the old error and sets the busy flag before launching, so both change right away
    // rather than when the coroutine starts.
    writeState(errorKey, null); writeState(looking, true)
    scope.launch {
        // Picks the explanation language from the target, the user's native language and the
        // partner's native language before enriching.
        val explained = ShareGloss.explainLang(target, nativeLang, summary.partner.nativeLang)
        // Reads the query again inside the coroutine and trims it, so "cat " is sent as "cat". On
        // success the new term and gloss replace the selection and sent resets so the new word can
        // be sent. Any thrown exception becomes a message key in errorKey.
        runCatching { model.words.enrich(readState(query).trim(), target, explained) }
            .onSuccess { r -> writeState(selected, r.term); writeState(selectedGloss, r.gloss); writeState(sent, false) }
            .onFailure { e -> writeState(errorKey, e.messageKey()) }
        // Runs after success or failure alike, which makes lookups possible again.
        writeState(looking, false)
    }
}

/**
 * Renders the query field: each keystroke writes into query, and the keyboard search action
 * triggers lookUp.
 */
@Composable
private fun sendWordSheetField(
    target: String?,
    scope: CoroutineScope,
    nativeLang: String,
    summary: com.lorvinor.wordmate.domain.PairSummary,
    model: InboxViewModel,
    query: androidx.compose.runtime.MutableState<String>,
    looking: androidx.compose.runtime.MutableState<Boolean>,
    errorKey: androidx.compose.runtime.MutableState<String?>,
    selected: androidx.compose.runtime.MutableState<Term?>,
    selectedGloss: androidx.compose.runtime.MutableState<Gloss?>,
    sent: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The search callback is remembered under target, scope, nativeLang, summary and model, so it
    // is rebuilt only when one of these changes. It captures the state holders by reference, so it
    // always reads their latest values. The placeholder is shown only while the query is empty,
    // and inner() then draws the editable text.
    BasicTextField(value = readState(query), onValueChange = { writeState(query, it) },
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
        singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = remember<KeyboardActionScope.() -> Unit>(target, scope, nativeLang, summary, model) {
            { lookUp(target, scope, looking, query, errorKey, nativeLang, summary, model, selected, selectedGloss, sent) }
        }),
        cursorBrush = SolidColor(Brand.violet),
        decorationBox = { inner -> if (readState(query).isEmpty()) Text(stringResource(R.string.add_word_placeholder), color = MaterialTheme.colorScheme.onSurfaceVariant); inner() })
}

@Suppress("LongParameterList")
private fun sendWordSheetConfirm(
    recorder: com.lorvinor.wordmate.ui.voice.VoiceRecorder,
    gate: com.lorvinor.wordmate.ui.voice.ConsentGate,
    voiceModel: VoiceViewModel?,
    hasConsent: Boolean,
    scope: CoroutineScope,
    columnScope: ColumnScope,
    message: androidx.compose.runtime.MutableState<String>,
    sending: androidx.compose.runtime.MutableState<Boolean>,
    inboxModel: InboxViewModel,
    summary: com.lorvinor.wordmate.domain.PairSummary,
    term: Term,
    sent: androidx.compose.runtime.MutableState<Boolean>,
    errorKey: androidx.compose.runtime.MutableState<String?>,
    onDone: () -> Unit
) {
    // Reads the recording once, so the gate flag and the confirm action see the same value.
    val recording = recorder.recording
    // The flag passed to the gate is true when hasConsent is set or no recording exists. The block
    // runs the send in the caller's column scope and passes this recording with the message.
    gate.run(voiceModel, hasConsent || recording == null, scope) {
        columnScope.sendWordSheetSend(
            errorKey = errorKey,
            sending = sending,
            model = inboxModel,
            pair = summary,
            term = term,
            recording = recording,
            voice = voiceModel,
            message = message,
            sent = sent,
            onSent = onDone
        )
    }
}
/*
 * Lets the user pick a word and send it, with an optional message and voice recording, to the
 * partner in a PairSummary. On entering composition it fetches the user's own cards. The sheet
 * then offers either those cards, filtered to the selected target language, or a free lookup
 * through model.gloss. Both paths fill the same selectedTerm and selectedGloss state, and the
 * preview, message field, recorder and send button appear only once selectedTerm is set. Sending
 * may first wait on a ConsentGate that it shares with ConsentDialog, then calls model.word and
 * shows success in place or failure in the error banner.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.SecondaryTabRow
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Gloss
import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.domain.SupportedLanguages
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.currentLocale
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.GlassField
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.SpeakButton
import com.lorvinor.wordmate.ui.design.WordPreviewCard
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.voice.ConsentDialog
import com.lorvinor.wordmate.ui.voice.ConsentGate
import com.lorvinor.wordmate.ui.voice.LocalVoice
import com.lorvinor.wordmate.ui.voice.RecorderControl
import com.lorvinor.wordmate.ui.voice.rememberVoiceRecorder
import com.lorvinor.wordmate.vm.InboxViewModel
import kotlinx.coroutines.launch

/**
 * Tint for the check icon and text of the confirmation row shown after a successful send.
 */
private val Green = Color(0xFF30A46C)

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

    var selectedTerm by remember { mutableStateOf<Term?>(null) }
    var selectedGloss by remember { mutableStateOf<Gloss?>(null) }
    var lookup by remember { mutableStateOf("") }
    var looking by remember { mutableStateOf(false) }

    var query by remember { mutableStateOf("") }
    val voice = LocalVoice.current
    val voiceState = voice?.state?.collectAsStateWithLifecycle()
    val consented = voiceState?.value?.hasConsent == true
    // Obtained with the selected term's id, or null while nothing is selected; the same recorder
    // is passed to RecorderControl and to model.word.
    val recorder = rememberVoiceRecorder(selectedTerm?.id)
    val gate = remember { ConsentGate() }

    // sending drives the button's loading state, sent disables the button and shows the
    // confirmation row, and error feeds ErrorBanner.
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }

    // Looks the typed word up in the selected target language.
    fun lookUp() {
        // Does nothing while no language is selected. Otherwise it clears the old error and sent
        // flags first, so an earlier outcome does not linger during the new lookup; looking is
        // reset in finally, so the spinner stops on both success and failure.
        lang?.let { l ->
            looking = true
            error = null
            sent = false
            scope.launch {
                try {
                    // Passes the trimmed input, the partner's myLang, the chosen language and the
                    // user's native language; on success both selectedTerm and selectedGloss are
                    // replaced.
                    val res = model.gloss.lookup(lookup.trim(), pair.partner.myLang, l, nativeLang = myNativeLang)
                    selectedTerm = res.term
                    selectedGloss = res.gloss.fronted()
                } catch (e: Throwable) {
                    error = e
                } finally {
                    looking = false
                }
            }
        }
    }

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
                text = { Text(stringResource(R.string.send_tab_mine)) },
            )
            Tab(
                selected = !mineMode,
                onClick = { mineMode = false; selectedTerm = null },
                text = { Text(stringResource(R.string.send_tab_community)) },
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
                        BasicTextField(
                            value = lookup,
                            onValueChange = { lookup = it },
                            singleLine = true,
                            textStyle = androidx.compose.ui.text.TextStyle(color = MaterialTheme.colorScheme.onSurface),
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(MaterialTheme.colorScheme.primary),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { lookUp() }),
                            decorationBox = { inner ->
                                if (lookup.isEmpty()) {
                                    // The placeholder is drawn only while the input is empty;
                                    // inner() is still called after it so the actual text field
                                    // always renders.
                                    Text(
                                        stringResource(R.string.type_to_lookup),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                inner()
                            },
                        )
                    }
                }
                // Triggers the same lookUp as the keyboard's search action.
                IconButton(
                    onClick = { lookUp() },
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
                    value = query,
                    onValueChange = { query = it },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                    maxLines = 3,
                    cursorBrush = SolidColor(Brand.violet),
                    decorationBox = { inner ->
                        if (query.isEmpty()) {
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
                    scope.launch {
                        // Waits on the gate only when voice is available, consent is not yet
                        // recorded, and recorder.peek() returns something; a send without a
                        // recording skips the gate.
                        if (voice != null && !consented && recorder.peek() != null) {
                            gate.await(voice)
                        }
                        error = null
                        sending = true
                        try {
                            // Passes the recorder itself, not a peeked value, together with the
                            // term, the message text and the partner's id.
                            model.word(t.id, t.lang, query, partnerId = pair.partner.id, recording = recorder)
                            // Runs only if model.word returns without throwing; the message is
                            // cleared and the recording discarded before onSent is called.
                            sent = true
                            query = ""
                            recorder.discard()
                            onSent()
                        } catch (e: Throwable) {
                            error = e
                        } finally {
                            // Reset in finally so the button's loading state ends on success and
                            // on failure.
                            sending = false
                        }
                    }
                },
                enabled = !sent,
                loading = sending,
            )
        }

        // Shows the latest lookup or send failure; both paths clear error before starting.
        ErrorBanner(errorText(error))
        // Receives the same gate the send coroutine waits on, so the dialog can answer it.
        ConsentDialog(gate = gate, vm = voice)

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

/*
 * Builds the Pairs tab in Compose: a lazy list of the user's pairs read from PairsViewModel state,
 * plus modal bottom sheets for inviting, joining and acting on one selected pair. Which sheet is
 * open lives in remembered flags and holders inside PairsScreen. User actions launch suspend
 * helpers in the screen's coroutine scope and report back through MutableState holders for errors,
 * busy flags and quiz drafts. The join sheet shares the code holder with PairsScreen, so an invite
 * link can fill it in. The pair sheet switches between send-word, quiz-draft and settings views
 * based on sendWord and quizDraft. InviteSheet, JoinSheet and PairSheet all use SheetColumn as
 * their frame.
 */
package com.lorvinor.wordmate.ui.pairs

import android.content.Intent
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Invite
import com.lorvinor.wordmate.domain.InviteCode
import com.lorvinor.wordmate.domain.InvitePreview
import com.lorvinor.wordmate.domain.NotifyLevel
import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.domain.ShareLevel
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.design.Avatar
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.FilterBar
import com.lorvinor.wordmate.ui.design.GlassField
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.Toast
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.design.rememberToast
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.inbox.SendWordSheet
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.PairsViewModel
import com.lorvinor.wordmate.vm.QuizDraftModel
import kotlinx.coroutines.launch

/**
 * The Pairs tab: my pairs with their live status, inviting a partner, joining by code (typed, or
 * [pendingInvite] from an invite link, handed back through [onInviteHandled]), and per pair its
 * settings, sending a word, a quiz challenge and leaving. [myNativeLang] explains looked-up words.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PairsScreen(
    model: PairsViewModel,
    inbox: InboxViewModel,
    myNativeLang: String,
    pendingInvite: String?,
    onInviteHandled: () -> Unit,
) {
    // Lifecycle-aware collection stops reading the flow while the screen is below STARTED, so the
    // list keeps showing the last value until it resumes.
    val state by model.state.collectAsStateWithLifecycle()
    // Every action on this screen launches in this one scope, which is cancelled when PairsScreen
    // leaves the composition, together with any request still running in it.
    val scope = rememberCoroutineScope()
    val toast = rememberToast()

    // The sheet flags use plain remember, not rememberSaveable, so an open sheet is not restored
    // after a configuration change.
    var showInvite by remember { mutableStateOf(false) }
    var showJoin by remember { mutableStateOf(false) }
    // Held as a MutableState rather than by delegation, so the same holder can be passed to
    // JoinSheet, which both reads and writes it.
    val code = remember { mutableStateOf("") }
    // The id of the pair whose sheet is open; the pair itself is read from the state, so a
    // settings rollback or a leave shows at once.
    val selected = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition. When the pair drops out of state.pairs, for example after
    // leaving it, this becomes null and the pair sheet disappears even though selected still holds
    // the id.
    val selectedPair = state.pairs.find { it.id == selected.value }
    // Error of the last action in the pair sheet (settings, leave, quiz).
    val actionError = remember { mutableStateOf<String?>(null) }
    // True while the pair sheet shows SendWordSheet instead of the settings.
    val sendWord = remember { mutableStateOf(false) }
    // Non-null while a quiz draft is open; the pair sheet shows it in place of the settings view.
    val quizDraft = remember { mutableStateOf<QuizDraftModel?>(null) }
    // Drives the loading state of the challenge button. onQuiz sets it before launching startQuiz,
    // which receives the holder.
    val quizzing = remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }

    // The Unit key runs this once each time the screen enters composition. The loaded check skips
    // the load when the view model already holds data, such as when returning to the tab.
    LaunchedEffect(Unit) { if (!state.loaded) model.load() }

    // An invite link opens the join sheet with its code filled in; it is handed back at once so
    // it opens only once.
    LaunchedEffect(pendingInvite) {
        if (pendingInvite != null) {
            // Normalized the same way JoinSheet normalizes typed input, so a linked code and a
            // typed code reach the preview in the same form.
            code.value = InviteCode.normalize(pendingInvite)
            showJoin = true
            onInviteHandled()
        }
    }

    // Resets all pair-sheet state, so the next pair opens on its settings view with no stale
    // error; it is also passed to leavePair as a callback.
    fun closePair() {
        // A draft left unsent when its sheet closes is discarded on the server.
        quizDraft.value?.let { draft -> scope.launch { draft.discardIfUnsent() } }
        // Cleared only after the launch has captured the draft, so the coroutine still holds it
        // once the holder is empty.
        quizDraft.value = null
        sendWord.value = false
        actionError.value = null
        // Cleared last; a null id makes selectedPair null, which removes the sheet on the next
        // recomposition.
        selected.value = null
    }

    // The Box lets the toast overlay the bottom of the list instead of taking a row in it.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.tab_pairs),
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // The header button opens the same invite sheet as the empty-state button.
                    IconButton(
                        onClick = { showInvite = true },
                        modifier = Modifier.size(44.dp).background(Brand.gradient, CircleShape),
                        content = PairsScreenSlots.inviteIcon,
                    )
                }
            }
            // The empty state below is hidden while an error is set, so a failed load does not
            // look like having no pairs.
            item { ErrorBanner(errorText(state.errorKey)) }
            // Requiring loaded keeps the empty state from flashing before the first load finishes.
            if (state.loaded && state.pairs.isEmpty() && state.errorKey == null) {
                item {
                    Column(
                        Modifier.fillMaxWidth().glass().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            stringResource(R.string.pairs_empty_title),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            stringResource(R.string.pairs_empty_body),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        ExtendedFloatingActionButton(
                            text = PairsScreenSlots.inviteFabText,
                            icon = PairsScreenSlots.inviteFabIcon,
                            onClick = { showInvite = true },
                        )
                        ExtendedFloatingActionButton(
                            text = PairsScreenSlots.joinFabText,
                            icon = PairsScreenSlots.joinFabIcon,
                            onClick = { showJoin = true },
                        )
                    }
                }
            }
            // Keying by pair id lets Compose keep each row's state when pairs move or are removed;
            // ids must be unique, because LazyColumn rejects duplicate keys. A tap hands the pair
            // and the selected holder to SelectPairAction.
            items(state.pairs, key = { it.id }) { p ->
                Box(Modifier.clickable(onClick = SelectPairAction(p, selected))) {
                    // The status is looked up by pair id and can be absent, in which case PairCard
                    // receives null.
                    PairCard(p, state.statuses[p.id])
                }
            }
            // Once pairs exist, this full-width button replaces the empty-state buttons as the way
            // into the join sheet.
            if (state.pairs.isNotEmpty()) {
                item {
                    OutlinedButton(
                        onClick = { showJoin = true },
                        modifier = Modifier.fillMaxWidth(),
                        content = PairsScreenSlots.joinButtonText,
                    )
                }
            }
        }
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { Toast(toast) }
    }

    if (showInvite) {
        // skipPartiallyExpanded makes each sheet open fully rather than stopping at a half-height
        // state.
        ModalBottomSheet(
            onDismissRequest = { showInvite = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) { InviteSheet(model) }
    }

    if (showJoin) {
        // onDone both closes the sheet and clears the code, so the next open starts empty unless a
        // link fills it again.
        ModalBottomSheet(
            onDismissRequest = { showJoin = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) { JoinSheet(model, code, onDone = { showJoin = false; code.value = "" }) }
    }

    // The pair sheet exists only while selectedPair resolves, and dismissing it runs closePair.
    selectedPair?.let { pair ->
        val toastText = stringResource(R.string.quiz_sent_toast)
        ModalBottomSheet(
            onDismissRequest = ::closePair,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            val draft = quizDraft.value
            // Only one view is shown at a time, in priority order: send word, then the quiz draft,
            // then the settings.
            when {
                // The trailing lambda runs when the send sheet finishes. The return to the pair
                // sheet is delayed through hideSendWordLater instead of clearing sendWord at once.
                sendWord.value -> SendWordSheet(pair, inbox, myNativeLang) {
                    // The sheet shows its sent state for a moment before the pair sheet returns.
                    scope.launch { hideSendWordLater(sendWord) }
                }
                // When the draft sheet calls back, the draft is cleared, which returns to the
                // settings view, and the toast shows. A later closePair then finds no draft to
                // discard.
                draft != null -> QuizDraftSheet(draft, pair.partner.displayName) {
                    quizDraft.value = null
                    toast.value = toastText
                }
                else -> PairSheet(
                    pair = pair,
                    model = model,
                    errorKey = actionError.value,
                    quizzing = quizzing.value,
                    onSendWord = { sendWord.value = true },
                    onQuiz = {
                        actionError.value = null
                        quizzing.value = true
                        scope.launch { startQuiz(pair, inbox, quizDraft, actionError, quizzing) }
                    },
                    onLeave = { confirmLeave = true },
                    onError = { actionError.value = it },
                )
            }
        }
        // The dialog is inside the selectedPair block, so it can show only while a pair is
        // selected, and it captures that pair. Confirming clears the flag before leavePair runs
        // with closePair and actionError.
        if (confirmLeave) {
            AlertDialog(
                onDismissRequest = { confirmLeave = false },
                title = PairsScreenSlots.leaveDialogTitle,
                text = PairsScreenSlots.leaveDialogText,
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmLeave = false
                            scope.launch { leavePair(model, pair, ::closePair, actionError) }
                        },
                        content = PairsScreenSlots.leaveConfirmButtonText,
                    )
                },
                dismissButton = {
                    TextButton(onClick = { confirmLeave = false }, content = PairsScreenSlots.cancelButtonText)
                },
            )
        }
    }
}

/** Choose couple or friend, create a code, then copy it or share its link. */
@Composable
private fun InviteSheet(model: PairsViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    // Couple is the default. The created invite is kept as it is if the type is changed
    // afterwards.
    val type = remember { mutableStateOf(PairType.Couple) }
    // Stays null until creation succeeds; a non-null invite switches the sheet from the create
    // button to the code view. The state is local to the sheet, so reopening the sheet starts
    // without an invite.
    val invite = remember { mutableStateOf<Invite?>(null) }
    val errorKey = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Only switches the copy button label once copyInviteCode has set it.
    val copied = remember { mutableStateOf(false) }

    SheetColumn {
        Text(
            stringResource(R.string.invite_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(stringResource(R.string.invite_type_question), color = MaterialTheme.colorScheme.onSurfaceVariant)
        FilterBar(
            listOf(
                PairType.Couple to stringResource(R.string.pair_type_couple),
                PairType.Friend to stringResource(R.string.pair_type_friend),
            ),
            type.value,
            { type.value = it },
        )
        ErrorBanner(errorText(errorKey.value))
        // Read into a local val so the smart cast to non-null holds inside the else branch.
        val current = invite.value
        if (current == null) {
            PrimaryButton(
                stringResource(R.string.invite_create),
                onClick = {
                    errorKey.value = null
                    busy.value = true
                    scope.launch { createInvite(model, type, invite, errorKey, busy) }
                },
                loading = busy.value,
            )
        } else {
            Column(
                Modifier.fillMaxWidth().glass().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    stringResource(R.string.invite_code_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(current.code, fontSize = 36.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
                // Formats the expiry relative to now at minute resolution, such as "in 45
                // minutes". It is computed only when the sheet recomposes, so it does not tick
                // down on its own.
                Text(
                    stringResource(
                        R.string.invite_expires,
                        DateUtils.getRelativeTimeSpanString(
                            current.expiresAt.toEpochMilli(),
                            System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS,
                        ).toString(),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            OutlinedButton(
                onClick = { scope.launch { copyInviteCode(clipboard, current, copied) } },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (copied.value) R.string.invite_copied else R.string.invite_copy))
            }
            // The share text embeds the invite link built from the code, not the bare code.
            val message = stringResource(R.string.invite_share_message, InviteCode.link(current.code))
            val shareTitle = stringResource(R.string.invite_share)
            // ACTION_SEND with text/plain, wrapped in a chooser titled shareTitle, lets the user
            // pick any app that accepts text.
            PrimaryButton(shareTitle, onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message)
                context.startActivity(Intent.createChooser(send, shareTitle))
            })
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** Type a code (or arrive with one), see who invited you, and join. */
@Composable
private fun JoinSheet(model: PairsViewModel, code: MutableState<String>, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Local to the sheet; the effect below resets it, and it gates the accept button.
    var preview by remember { mutableStateOf<InvitePreview?>(null) }
    val errorKey = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // A complete code is previewed before it can be accepted.
    LaunchedEffect(code.value) {
        // Keyed on the code, so each edit cancels a preview still running for the old value. The
        // old preview and error are cleared first, and an incomplete code stops here with the
        // accept button disabled.
        preview = null
        errorKey.value = null
        if (!InviteCode.isComplete(code.value)) return@LaunchedEffect
        // A failed preview becomes an error key for the banner below, and a successful one enables
        // accept.
        runCatching { model.preview(code.value) }
            .onSuccess { preview = it }
            .onFailure { errorKey.value = it.messageKey() }
    }

    SheetColumn {
        Text(
            stringResource(R.string.join_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(stringResource(R.string.join_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
        GlassField({ Text("🔑") }) {
            // Each keystroke is normalized before it is stored, so code.value always holds the
            // normalized form, and every change reruns the preview effect.
            BasicTextField(
                value = code.value,
                onValueChange = { code.value = InviteCode.normalize(it) },
                singleLine = true,
                textStyle = MaterialTheme.typography.titleLarge.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    letterSpacing = 4.sp,
                ),
                cursorBrush = SolidColor(Brand.violet),
                decorationBox = { inner ->
                    if (code.value.isEmpty()) {
                        Text(stringResource(R.string.invite_code_label), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    inner()
                },
            )
        }
        preview?.let { p ->
            Row(
                Modifier.fillMaxWidth().glass().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The initial is the first character of the inviter's name, uppercased, with "?"
                // for an empty name.
                Avatar(p.inviterName.firstOrNull()?.uppercase() ?: "?", size = 44)
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.join_preview, p.inviterName), fontWeight = FontWeight.SemiBold)
                    Text(
                        stringResource(if (p.type == PairType.Couple) R.string.join_as_couple else R.string.join_as_friend),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        ErrorBanner(errorText(errorKey.value))
        // Enabled only after a preview arrives, which needs a complete code that passed
        // model.preview. joinByCode is given onDone and the error and busy holders.
        PrimaryButton(
            stringResource(R.string.join_accept),
            onClick = {
                errorKey.value = null
                busy.value = true
                scope.launch { joinByCode(model, code, onDone, errorKey, busy) }
            },
            enabled = preview != null,
            loading = busy.value,
        )
        Spacer(Modifier.height(12.dp))
    }
}

/** One pair: its card, my settings for it, sending a word, a quiz challenge and leaving. */
@Composable
private fun PairSheet(
    pair: PairSummary,
    model: PairsViewModel,
    errorKey: String?,
    quizzing: Boolean,
    onSendWord: () -> Unit,
    onQuiz: () -> Unit,
    onLeave: () -> Unit,
    onError: (String?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Collected here only to read this pair's live status; PairsScreen passes the pair itself in
    // fresh on each recomposition.
    val state by model.state.collectAsStateWithLifecycle()

    // The view model shows the change at once and rolls it back when the server refuses it.
    fun update(share: ShareLevel? = null, notify: NotifyLevel? = null) {
        // Any earlier error is cleared before each attempt, and only a failure sets a new one
        // through onError, which PairsScreen stores in actionError.
        onError(null)
        scope.launch {
            // Only one of share and notify is passed per call; the other stays null.
            runCatching { model.update(pair, share = share, notify = notify) }
                .onFailure { onError(it.messageKey()) }
        }
    }

    SheetColumn {
        PairCard(pair, state.statuses[pair.id])
        Text(
            stringResource(R.string.pair_settings_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            Modifier.fillMaxWidth().glass().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.pair_share_detail), fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(R.string.pair_share_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Detail maps to on and any other level to off, so switching off always sends Summary.
            Switch(
                checked = pair.myShareLevel == ShareLevel.Detail,
                onCheckedChange = { update(share = if (it) ShareLevel.Detail else ShareLevel.Summary) },
            )
        }
        Text(stringResource(R.string.pair_notify), fontWeight = FontWeight.SemiBold)
        // Selecting a level sends only the notify change, leaving the share level untouched.
        FilterBar(
            listOf(
                NotifyLevel.All to stringResource(R.string.notify_all),
                NotifyLevel.Important to stringResource(R.string.notify_important),
                NotifyLevel.Off to stringResource(R.string.notify_off),
            ),
            pair.myNotifyLevel,
            { update(notify = it) },
        )
        ErrorBanner(errorText(errorKey))
        OutlinedButton(
            onClick = onSendWord,
            modifier = Modifier.fillMaxWidth(),
            content = PairsScreenSlots.sendWordButtonContent,
        )
        // The button shows loading while PairsScreen's quizzing flag is set.
        PrimaryButton(
            stringResource(R.string.quiz_challenge, pair.partner.displayName),
            onClick = onQuiz,
            loading = quizzing,
        )
        // This only asks for confirmation through onLeave; the leave itself runs from
        // PairsScreen's dialog.
        TextButton(
            onClick = onLeave,
            modifier = Modifier.fillMaxWidth(),
            content = PairsScreenSlots.leaveButtonText,
        )
        Spacer(Modifier.height(12.dp))
    }
}

/** The frame of the tab's bottom sheets: a padded column that scrolls above the navigation bar. */
@Composable
private fun SheetColumn(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier
        .padding(horizontal = 20.dp)
        .navigationBarsPadding()
        .verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    content = content,
)

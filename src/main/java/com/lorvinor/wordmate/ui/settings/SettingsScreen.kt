/*
 * Renders the settings page and sends each change as soon as the user makes it. Profile fields
 * (name, daily goal, reminder slot) are copied into local Compose state once and then edited
 * there. Every profile write goes through the local save function, which shares the saving spinner
 * and the error caption. Language switching, level changes, account deletion and sign-out go
 * through action objects built on the spot from the view models and some of the screen's state
 * holders. The page also opens the system locale settings, a bottom sheet for adding a language
 * and a confirmation dialog before deletion.
 */
package com.lorvinor.wordmate.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.AppViewModel
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.Profile
import com.lorvinor.wordmate.domain.ProfileUpdate
import com.lorvinor.wordmate.domain.ReminderTime
import com.lorvinor.wordmate.domain.SupportedLanguages
import com.lorvinor.wordmate.domain.active
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.currentLocale
import com.lorvinor.wordmate.ui.design.BrandBackground
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.today.StudyPrefs
import com.lorvinor.wordmate.ui.today.rememberStudyFlag
import com.lorvinor.wordmate.ui.words.AddLanguageSheet
import com.lorvinor.wordmate.vm.VocabTestMode
import com.lorvinor.wordmate.vm.WordsViewModel
import kotlinx.coroutines.launch

/** Settings in Material 3 cards: profile, goal and reminder time,
 *  languages (adding, active, level), app language, sign-out and account
 *  deletion. Profile changes are saved at once; a save error does not
 *  roll the fields back, it only shows a short caption. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    model: AppViewModel,
    profile: Profile,
    words: WordsViewModel,
    onOpenTest: ((VocabTestMode) -> Unit)? = null,
    onClose: () -> Unit,
) {
    // Coroutines launched from this scope belong to this composition, so they run on the UI side
    // and can write the screen's state holders directly.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // These holders are remembered without keys, so they take the profile's values only on first
    // composition; a later profile passed in by the caller does not overwrite what the user is
    // editing.
    val name = remember { mutableStateOf(profile.displayName) }
    val goal = remember { mutableIntStateOf(profile.dailyGoal) }
    // The stored reminder is turned into one of the menu's slot strings, so the equality check in
    // the dropdown compares like with like.
    val reminder = remember { mutableStateOf(ReminderTime.slot(profile.reminderTime)) }
    val reminderMenu = remember { mutableStateOf(false) }
    val addLanguage = remember { mutableStateOf(false) }
    // Holds a message key rather than display text; null means no caption, and errorText turns the
    // key into the banner's text.
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val deleteConfirm = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val levelMenu = remember { mutableStateOf(false) }
    // The language code currently being switched to, or null when idle; while it is set, every
    // language row and the level row are disabled.
    val switching = remember { mutableStateOf<String?>(null) }
    val autoSpeak = rememberStudyFlag(StudyPrefs.AUTO_SPEAK, true)
    val allRatings = rememberStudyFlag(StudyPrefs.ALL_RATINGS, false)

    val wordState by words.state.collectAsStateWithLifecycle()
    val appLocale = currentLocale()

    // Keyed on Unit, so the effect runs once when the screen enters composition and loads words
    // only if the state is not loaded yet.
    LaunchedEffect(Unit) { if (!wordState.loaded) words.load() }

    /** Saves the profile: an error shows as a caption, and the fields are not rolled back. */
    fun save(update: ProfileUpdate) {
        // The old caption is cleared before each attempt, so a success leaves no stale error.
        error.value = null
        saving.value = true
        scope.launch {
            // runCatching keeps a failure inside the coroutine and turns it into a caption key, so
            // saving is reset on both outcomes; the local fields keep the user's value either way.
            runCatching { model.updateProfile(update) }.onFailure { error.value = it.messageKey() }
            saving.value = false
        }
    }

    fun saveName() {
        // Trimming comes before the comparison, so "Ann " against a stored "Ann" counts as
        // unchanged and sends nothing.
        val trimmed = name.value.trim()
        if (trimmed == profile.displayName) return
        // A blank name or one longer than MAX_NAME_LENGTH is refused and the field reverts to the
        // profile's name instead of staying invalid.
        if (trimmed.isEmpty() || trimmed.length > OnboardingDraft.MAX_NAME_LENGTH) {
            error.value = AppError.Server("display_name_required").messageKey
            name.value = profile.displayName
            return
        }
        save(ProfileUpdate(displayName = trimmed))
    }

    BrandBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header: close (saving the name) and the saving indicator.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name is saved before closing, so an edit still in the focused field is sent
                // even if focus never moved away.
                IconButton(onClick = {
                    saveName()
                    onClose()
                }) { Icon(Icons.Filled.Check, null) }
                Text(
                    stringResource(R.string.settings_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // Shown for as long as any save started by save() sets the flag.
                if (saving.value) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }

            // Profile.
            Section(title = R.string.settings_section_profile) {
                Row(
                    Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.settings_name),
                        modifier = Modifier.weight(1f),
                    )
                    // Leaving the field and pressing Done both call saveName. Because saveName
                    // returns early on an unchanged name, calling it twice sends nothing extra.
                    BasicTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { if (!it.isFocused) saveName() },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.End,
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { saveName() }),
                        cursorBrush = SolidColor(Brand.violet),
                    )
                }
            }

            // Learning.
            Section(title = R.string.settings_section_learning) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.settings_goal), Modifier.weight(1f))
                    // The new goal is clamped into GOAL_RANGE before saving. For instance, with a
                    // step of 5 and a range of 5..50, a goal of 7 goes to 5, and then this button
                    // disables.
                    IconButton(
                        onClick = {
                            goal.intValue = (goal.intValue - OnboardingDraft.GOAL_STEP).coerceIn(OnboardingDraft.GOAL_RANGE)
                            save(ProfileUpdate(dailyGoal = goal.intValue))
                        },
                        enabled = goal.intValue > OnboardingDraft.GOAL_RANGE.first,
                    ) { Text("\u2212", fontWeight = FontWeight.Bold) }
                    // Shows the local goal, so the number changes at once even while the save is
                    // still running or after it fails.
                    Text("${goal.intValue}", color = Brand.violet, fontWeight = FontWeight.Bold)
                    // The mirror of the minus button: clamped at GOAL_RANGE.last and disabled once
                    // that value is reached.
                    IconButton(
                        onClick = {
                            goal.intValue = (goal.intValue + OnboardingDraft.GOAL_STEP).coerceIn(OnboardingDraft.GOAL_RANGE)
                            save(ProfileUpdate(dailyGoal = goal.intValue))
                        },
                        enabled = goal.intValue < OnboardingDraft.GOAL_RANGE.last,
                    ) { Icon(Icons.Filled.Add, null) }
                }
                HorizontalDivider()
                Box {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { reminderMenu.value = true }
                            .padding(16.dp),
                    ) {
                        Text(stringResource(R.string.settings_reminder), Modifier.weight(1f))
                        Text(reminder.value, color = Brand.violet, fontWeight = FontWeight.SemiBold)
                    }
                    // The fixed height keeps a long list of slots inside a scrollable menu of
                    // bounded size.
                    DropdownMenu(
                        expanded = reminderMenu.value,
                        onDismissRequest = { reminderMenu.value = false },
                        modifier = Modifier.size(width = 140.dp, height = 320.dp),
                    ) {
                        // Picking the slot already shown only closes the menu; any other slot
                        // updates the label first and then saves.
                        ReminderTime.slots.forEach { slot ->
                            DropdownMenuItem(
                                text = { Text(slot) },
                                onClick = {
                                    reminderMenu.value = false
                                    if (slot != reminder.value) {
                                        reminder.value = slot
                                        save(ProfileUpdate(reminderTime = slot))
                                    }
                                },
                            )
                        }
                    }
                }
                HorizontalDivider()
                // Read straight from the profile parameter rather than local state, because this
                // screen never edits it.
                Text(
                    "\u2615 " + stringResource(R.string.settings_freezes, profile.freezesLeft),
                    Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Hints sit outside the cards, under the section they explain.
            Hint(R.string.settings_reminder_hint)

            // Study: local session flags (not in the profile).
            Section(title = null) {
                // Writes go straight to the study flag holders, not through save, so they never
                // touch the saving spinner or the error caption.
                ToggleRow(R.string.settings_auto_speak, autoSpeak.value) { autoSpeak.value = it }
                HorizontalDivider()
                ToggleRow(R.string.settings_all_ratings, allRatings.value) { allRatings.value = it }
            }
            Hint(R.string.settings_study_hint)

            // Languages.
            Section(title = R.string.settings_section_languages) {
                // One row for each known language. A row can be tapped only when no switch is
                // running and it is not already the active language.
                wordState.languages.forEach { lang ->
                    val enabled = switching.value == null && !lang.isActive
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = enabled) {
                                error.value = null
                                // The code is set before the coroutine starts, so the spinner
                                // appears and all rows disable in the same frame as the tap.
                                switching.value = lang.lang
                                // The action resets switching after both success and failure, which
                                // re-enables the rows.
                                scope.launch { SwitchLanguageAction(words, lang, error, switching)() }
                            }
                            .semantics { selected = lang.isActive }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each row shows the flag, the language name in the app's current locale
                        // and the stored level for that language.
                        Text(SupportedLanguages.flag(lang.lang))
                        Text(
                            SupportedLanguages.displayName(lang.lang, appLocale),
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            stringResource(lang.level.titleRes),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The spinner takes precedence, so a row being switched to shows progress
                        // and not a check mark; other rows show nothing here.
                        when {
                            switching.value == lang.lang ->
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            lang.isActive -> Icon(Icons.Filled.Check, null, tint = Brand.violet)
                        }
                    }
                    HorizontalDivider()
                }
                // The level row and the retake entry appear only while some language counts as
                // active.
                wordState.languages.active?.let { active ->
                    // Level of the active language.
                    Box {
                        // Disabled during a language switch so the level is not set against a
                        // language that is about to change.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = switching.value == null) { levelMenu.value = true }
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(SupportedLanguages.flag(active.lang))
                            Text(stringResource(R.string.settings_level), Modifier.weight(1f))
                            Text(
                                stringResource(active.level.titleRes),
                                color = Brand.violet,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        DropdownMenu(
                            expanded = levelMenu.value,
                            onDismissRequest = { levelMenu.value = false },
                        ) {
                            // Every level is listed, including the current one; choosing any entry
                            // clears the caption and launches SetLevelAction, with no check for an
                            // unchanged value.
                            LearningLevel.entries.forEach { level ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(level.titleRes)) },
                                    onClick = {
                                        levelMenu.value = false
                                        error.value = null
                                        scope.launch { SetLevelAction(words, level, error)() }
                                    },
                                )
                            }
                        }
                    }
                    HorizontalDivider()
                    // Retake the level test.
                    if (onOpenTest != null &&
                        active.lang in SupportedLanguages.withDictionary
                    ) {
                        // Only reached when a test callback was passed in and the active language
                        // is in SupportedLanguages.withDictionary; the tap always asks for
                        // placement mode.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onOpenTest(VocabTestMode.Placement) }
                                .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(R.string.placement_retake),
                                color = Brand.violet,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        HorizontalDivider()
                    }
                }
                // Opens the bottom sheet below; the row has no disabled state, unlike the language
                // rows.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { addLanguage.value = true }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Filled.Add, null, tint = Brand.violet)
                    Text(
                        stringResource(R.string.languages_add),
                        color = Brand.violet,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Hint(R.string.languages_hint)

            // App language: the system's locale picker screen.
            Section(title = R.string.settings_section_app) {
                // Opens the system settings screen, so the app language is not changed here.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { openLocaleSettings(context) }
                        .padding(16.dp),
                ) {
                    Text(stringResource(R.string.settings_language), Modifier.weight(1f))
                    // Uses the profile's stored UI language, called without the appLocale argument
                    // passed at the other displayName call.
                    Text(
                        SupportedLanguages.displayName(profile.uiLang) + " \u2197",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Hint(R.string.settings_language_hint)

            // Sign-out and account deletion.
            Column(Modifier.fillMaxWidth().glass()) {
                // Called directly in the click handler and not launched in the screen's scope, so
                // sign-out takes no part in the spinner or caption state.
                TextButton(
                    onClick = { SignOutAction(model)() },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                ) { Text(stringResource(R.string.settings_sign_out), Modifier.weight(1f)) }
                HorizontalDivider()
                // Only opens the confirmation dialog, and it is disabled while a deletion is
                // running so a second request cannot be started.
                TextButton(
                    onClick = { deleteConfirm.value = true },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    enabled = !deleting.value,
                ) {
                    Text(
                        stringResource(R.string.settings_delete),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.weight(1f),
                    )
                    if (deleting.value) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    }
                }
            }

            Section(title = R.string.settings_section_about) {
                Text(stringResource(R.string.app_name), Modifier.padding(16.dp))
            }

            // Last in the scrolling column, so a caption can appear below the fold when the user
            // is at the top of the page.
            ErrorBanner(errorText(error.value))
        }
    }

    // Composed outside BrandBackground, so the sheet layers over the whole page;
    // skipPartiallyExpanded opens it fully in one step.
    if (addLanguage.value) {
        ModalBottomSheet(
            onDismissRequest = { addLanguage.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // Receives the current languages and the native language, plus a callback that hands
            // the chosen language and level to LanguageSwitchAction and another that closes the
            // sheet.
            AddLanguageSheet(
                wordState.languages,
                profile.nativeLang,
                { lang, level -> LanguageSwitchAction(words)(lang, level) },
                { addLanguage.value = false },
            )
        }
    }

    // Confirming closes the dialog and sets deleting before the coroutine starts, which disables
    // the delete button and shows its spinner at once.
    if (deleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirm.value = false
                    deleting.value = true
                    error.value = null
                    // The action resets the flag after both outcomes, so the button becomes usable
                    // again after a failure.
                    scope.launch { DeleteAccountAction(model, error, deleting)() }
                }) { Text(stringResource(R.string.settings_delete_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirm.value = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_delete_title)) },
            text = { Text(stringResource(R.string.settings_delete_body)) },
        )
    }
}

/** A section: an optional title and a glass card with the content. */
@Composable
private fun Section(@StringRes title: Int?, content: @Composable () -> Unit) {
    // A null title gives a card with no heading, as in the study flags card; the title text is
    // uppercased with the default locale.
    if (title != null) {
        Text(
            stringResource(title).uppercase(),
            Modifier.padding(start = 16.dp, top = 8.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Content is placed in one glass-styled column, so each caller puts its own dividers between
    // rows.
    Column(Modifier.fillMaxWidth().glass()) {
        content()
    }
}

/**
 * A labeled switch row whose whole width toggles the value.
 */
@Composable
private fun ToggleRow(@StringRes title: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row owns the click and reports Role.Switch, so accessibility services announce one
    // switch control rather than a text plus a separate switch.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(title), Modifier.weight(1f))
        // With onCheckedChange set to null the switch only displays state, which stops a tap on it
        // from firing the change a second time.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A small secondary caption indented to match the card content.
 */
@Composable
private fun Hint(@StringRes text: Int) {
    Text(
        stringResource(text),
        modifier = Modifier.padding(horizontal = 16.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** On Android 13+, the system settings' per-app locale screen; below that, the device-wide
 *  language. */
private fun openLocaleSettings(context: Context) {
    // TIRAMISU is API 33. The package URI tells the system which app's locale screen to open.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Intent(
            Settings.ACTION_APP_LOCALE_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
    } else {
        Intent(Settings.ACTION_LOCALE_SETTINGS)
    }
    // runCatching throws away any failure to start the activity, such as no handler being found,
    // so the tap then does nothing.
    runCatching { context.startActivity(intent) }
}

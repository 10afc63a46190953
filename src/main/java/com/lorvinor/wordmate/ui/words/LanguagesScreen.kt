/*
 * Two composables for managing the languages being learned: a horizontally scrolling chip bar that
 * switches the active language and offers an Add chip, and a sheet that picks a new language and
 * level and submits them. Both run the caller's suspend callback in a coroutine scoped to the
 * composition. While it runs they hold a local busy marker, and they turn a thrown AppError into a
 * message key that ErrorBanner shows. Only AppError is caught here. The sheet calls onDone only
 * after onAdd returns without throwing.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.SupportedLanguages
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.currentLocale
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.PrimaryButton
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.ui.onboarding.LanguageAndLevelPicker

import kotlinx.coroutines.launch

/** Horizontal active-language switcher + Add. The active language is drawn with the accent
 *  gradient and marked as selected for accessibility. */
@Composable
fun LanguageBar(
    languages: List<LearningLanguage>,
    onSwitch: suspend (String) -> Unit,
    onAdd: () -> Unit,
) {
    // Coroutines launched here are tied to this composable, so leaving composition cancels an
    // in-flight switch; the finally block still runs on cancellation.
    val scope = rememberCoroutineScope()
    val locale = currentLocale()
    // Holds the code of the language whose switch is in flight. While it is non-null every chip is
    // disabled, so only one switch runs at a time, and the matching chip shows a spinner.
    var switching by remember { mutableStateOf<String?>(null) }
    // Message key from the most recent failed switch, rendered below the bar.
    var errorKey by remember { mutableStateOf<String?>(null) }
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val addLabel = stringResource(R.string.languages_add)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            languages.forEach { lang ->
                Row(
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .then(
                            if (lang.isActive) Modifier.background(Brand.gradient, CircleShape)
                            else Modifier.glass(CircleShape),
                        )
                        .clickable(
                            enabled = switching == null,
                            role = Role.Tab,
                        ) {
                            // Cleared before each attempt so a stale error does not linger while a
                            // retry is running.
                            errorKey = null
                            switching = lang.lang
                            // The finally block resets switching whether onSwitch returns or
                            // throws, which re-enables the chips; an AppError additionally records
                            // its messageKey.
                            scope.launch {
                                try { onSwitch(lang.lang) }
                                catch (e: AppError) { errorKey = e.messageKey }
                                finally { switching = null }
                            }
                        }
                        .semantics { selected = lang.isActive }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Flag and name are looked up by the language code, and the name is rendered
                    // in the current UI locale.
                    Text(SupportedLanguages.flag(lang.lang))
                    Text(
                        SupportedLanguages.displayName(lang.lang, locale),
                        color = if (lang.isActive) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Only the chip being switched shows the progress indicator, since switching
                    // holds a single code.
                    if (switching == lang.lang) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    }
                }
            }
            // The Add chip has no enabled guard, so it stays tappable while a switch is in
            // progress.
            Row(
                modifier = Modifier
                    .heightIn(min = 40.dp).glass(CircleShape)
                    .clickable(role = Role.Button, onClick = onAdd)
                    .semantics { contentDescription = addLabel }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(20.dp))
                // The label shows only while a single language is learned; otherwise the chip is
                // icon-only and contentDescription keeps it labeled.
                if (languages.size <= 1) {
                    Text(addLabel, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Shows the text for errorKey, which is set only when onSwitch throws an AppError.
        ErrorBanner(errorText(errorKey))
    }
}

/** Sheet to begin another language: pick any language except your native tongue and the ones
 *  already learned, then a level. */
@Composable
fun AddLanguageSheet(
    learning: List<LearningLanguage>,
    nativeLang: String?,
    onAdd: suspend (String, LearningLevel) -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null until the user picks a language; the finish button stays disabled until then.
    var selected by remember { mutableStateOf<String?>(null) }
    var level by remember { mutableStateOf(LearningLevel.Beginner) }
    // Drives the button's loading state while onAdd runs.
    var busy by remember { mutableStateOf(false) }
    var errorKey by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Exclude your native tongue and anything you already learn.
        val excluded = (learning.map { it.lang } + nativeLang).filterNotNull().toSet()
        // Example: learning "de" and "es" with native "en" gives excluded {de, es, en}; a null
        // nativeLang is dropped by filterNotNull, so only learned languages are excluded.
        LanguageAndLevelPicker(
            selectedLanguage = selected,
            level = level,
            excluded = excluded,
            onLanguageChange = { selected = it },
            onLevelChange = { level = it },
        )
        ErrorBanner(errorText(errorKey))
        // The onClick returns early if selected is null, and captures the language into a local
        // before launching so the coroutine uses the value from the moment of the tap.
        PrimaryButton(
            text = stringResource(R.string.onb_finish),
            enabled = selected != null,
            loading = busy,
            onClick = {
                val lang = selected ?: return@PrimaryButton
                errorKey = null; busy = true
                scope.launch {
                    // onDone runs only if onAdd completes, so on an AppError the sheet stays open
                    // with the error shown; busy is reset in finally either way.
                    try { onAdd(lang, level); onDone() }
                    catch (e: AppError) { errorKey = e.messageKey }
                    finally { busy = false }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        )
    }
}

/*
 * Adds the enrichment with the current note through the view model. Success shows a toast and
 * resets the form; failure shows an error.
 */
package com.lorvinor.wordmate.ui.words

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Enrichment
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.textFor
import com.lorvinor.wordmate.vm.WordsViewModel

internal suspend fun typePaneAdd(
    model: WordsViewModel,
    enrichment: Enrichment,
    note: MutableState<String>,
    toast: MutableState<String?>,
    resources: Resources,
    preview: MutableState<Enrichment?>,
    text: MutableState<String>,
    context: Context,
    error: MutableState<String?>,
) {
    runCatching { model.add(enrichment, note.value) }
        .onSuccess {
            toast.value = resources.getString(R.string.add_word_added)
            // Clearing the preview, text and note readies the form for the next word. On failure
            // all three keep their values.
            preview.value = null
            text.value = ""; note.value = ""
        }
        .onFailure { error.value = context.textFor(it.messageKey()) }
}

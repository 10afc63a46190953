/*
 * Saves the note through the callback; on success both states take the stored value, with null as
 * empty. Saving ends either way.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.runtime.MutableState

internal suspend fun noteEditorSave(
    save: suspend (String) -> Result<String?>,
    note: MutableState<String>,
    saved: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    save(note.value).onSuccess { persisted ->
        saved.value = persisted ?: ""
        note.value = saved.value
    }
    saving.value = false
}

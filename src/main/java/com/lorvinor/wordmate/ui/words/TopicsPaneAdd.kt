/*
 * Adds a topic through the view model, reports the outcome as a toast or an error message, then
 * clears the busy marker.
 */
package com.lorvinor.wordmate.ui.words

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Topic
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.textFor
import com.lorvinor.wordmate.vm.WordsViewModel

internal suspend fun topicsPaneAdd(
    model: WordsViewModel,
    topic: Topic,
    toast: MutableState<String?>,
    resources: Resources,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    runCatching { model.addTopic(topic) }
        .onSuccess { added ->
            toast.value = if (added > 0) {
                resources.getString(R.string.topic_added_toast, added)
            } else {
                resources.getString(R.string.topic_all_added)
            }
        }
        .onFailure { error.value = context.textFor(it.messageKey()) }
    // Runs after both outcomes, so the busy marker clears even when adding fails.
    busy.value = null
}

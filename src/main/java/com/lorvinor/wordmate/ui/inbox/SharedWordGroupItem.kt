/*
 * Renders a lazy-list row for a shared word group. It casts the entry at the index and hands
 * SharedWordCard the group, its busy flag and the voice player. It also passes a RespondAction
 * that carries the screen's coroutine scope, view model and state holders.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.SharedWordGroup
import com.lorvinor.wordmate.vm.InboxViewModel
import kotlinx.coroutines.CoroutineScope
import android.content.res.Resources

class SharedWordGroupItem(
    private val items: List<Any?>,
    private val playVoice: (String) -> Unit,
    private val scope: CoroutineScope,
    private val model: InboxViewModel,
    private val onWordAdded: () -> Unit,
    private val toast: MutableState<String?>,
    private val resources: Resources,
    private val busy: MutableState<String?>,
    private val errorKey: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The entry at index must be a SharedWordGroup, or the cast fails.
        val g = items[index] as SharedWordGroup
        // The card shows busy only while busy holds this group's id. A new RespondAction
        // is built on every recomposition.
        SharedWordCard(g, busy.value == g.id, playVoice, RespondAction(g, scope, errorKey, busy, model, onWordAdded, toast, resources))
    }
}

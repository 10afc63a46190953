/*
 * Binds one shared word group and the screen's state holders into a one-argument callback that
 * passes the chosen boolean on to respond.
 */
package com.lorvinor.wordmate.ui.inbox

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.SharedWordGroup
import com.lorvinor.wordmate.vm.InboxViewModel
import kotlinx.coroutines.CoroutineScope

// Answers a shared word group with the chosen boolean.
internal class RespondAction(
    private val group: SharedWordGroup,
    private val scope: CoroutineScope,
    private val errorKey: MutableState<String?>,
    private val busy: MutableState<String?>,
    private val model: InboxViewModel,
    private val onWordAdded: () -> Unit,
    private val toast: MutableState<String?>,
    private val resources: Resources,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Every captured value passes through unchanged; only the boolean differs from call to
        // call.
        respond(scope, errorKey, busy, model, onWordAdded, toast, resources, group, it)
    }
}

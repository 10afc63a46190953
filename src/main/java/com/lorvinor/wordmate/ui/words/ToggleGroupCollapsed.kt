/*
 * A click handler that flips one group's membership in the shared collapsed set.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.WordGroup

internal class ToggleGroupCollapsed(private val group: WordGroup, private val collapsed: MutableState<Set<WordGroup>>) : () -> Unit {
    /**
     * A new set is assigned rather than changed in place.
     */
    override fun invoke() { collapsed.value = if (group in collapsed.value) collapsed.value - group else collapsed.value + group }
}

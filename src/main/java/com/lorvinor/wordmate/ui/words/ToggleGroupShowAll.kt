/*
 * A click handler that flips one group's membership in the shared show-all set.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.WordGroup

internal class ToggleGroupShowAll(private val group: WordGroup, private val showAll: MutableState<Set<WordGroup>>) : () -> Unit {
    /**
     * For group A, {A} becomes {} and {B} becomes {B, A}.
     */
    override fun invoke() { showAll.value = if (group in showAll.value) showAll.value - group else showAll.value + group }
}

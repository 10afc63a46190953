/*
 * A function object that, when invoked, writes its pair's id into the shared selection state,
 * replacing any earlier selection.
 */
package com.lorvinor.wordmate.ui.pairs

import androidx.compose.runtime.MutableState

import com.lorvinor.wordmate.domain.PairSummary

internal class SelectPairAction(
    private val pair: PairSummary,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        selected.value = pair.id
    }
}

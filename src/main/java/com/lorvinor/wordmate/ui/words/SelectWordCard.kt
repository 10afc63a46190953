/*
 * A reusable click handler that stores the card it receives as the current selection.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.runtime.MutableState
import com.lorvinor.wordmate.domain.WordCard

internal class SelectWordCard(private val selected: MutableState<WordCard?>) : (WordCard) -> Unit {
    override fun invoke(card: WordCard) { selected.value = card }
}

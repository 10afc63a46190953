/*
 * Animates the list to the item just after the given index.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToNextItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index + 1)
}

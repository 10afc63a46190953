/*
 * Renders one group of the lazy word list. It takes the group at idx, reads its collapsed and
 * show-all flags from the shared set states, and passes WordSection callbacks that change those
 * same states. The collapsed, showAll and selected states belong to the caller and are shared by
 * every row.
 */
package com.lorvinor.wordmate.ui.words

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.WordGroup

@Composable
internal fun WordsScreenItem(
    scope: LazyItemScope,
    idx: Int,
    groups: List<Pair<WordGroup, List<WordCard>>>,
    partners: Map<String, String>,
    onStudy: ((List<WordCard>) -> Unit)?,
    collapsed: MutableState<Set<WordGroup>>,
    showAll: MutableState<Set<WordGroup>>,
    selected: MutableState<WordCard?>,
) {
    val g = groups[idx]
    val cardList = g.second
    val collapsedSet = collapsed.value
    val expanded = showAll.value
    // Flags come from set membership keyed by the group itself, so a group in neither set renders
    // with both flags false.
    val isCollapsed = collapsedSet.contains(g.first)
    val isExpanded = expanded.contains(g.first)
    WordSection(
        group = g.first,
        cards = cardList,
        partners = partners,
        collapsed = isCollapsed,
        showAll = isExpanded,
        // Handlers are remembered per group and read the current state when invoked
        onToggleCollapsed = remember(g.first) { ToggleGroupCollapsed(g.first, collapsed) },
        onToggleShowAll = remember(g.first) { ToggleGroupShowAll(g.first, showAll) },
        onSelect = remember { SelectWordCard(selected) },
        onStudy = onStudy?.let { study -> remember(study, cardList) { { study(cardList) } } },
    )
}

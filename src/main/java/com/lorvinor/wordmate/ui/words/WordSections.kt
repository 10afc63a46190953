/*
 * Draws the word list grouped by WordGroup in Compose: a strip of per-group counts, one
 * collapsible section per group, and a tile per card inside each section. Extension properties
 * give each group a string resource, an icon and a tint, so a group looks the same in the strip,
 * the section header, the study button and the tiles. The composables keep no state of their own.
 * Collapsed and showAll come in as parameters and taps go out through callbacks, so the caller
 * must flip those flags for the UI to change.
 */
package com.lorvinor.wordmate.ui.words

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.WordGroup
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.design.glass

/** Words shown per group before "show all" reveals the rest. */
private const val PREVIEW_COUNT = 6

/** Localized group name. */
@get:StringRes
val WordGroup.titleRes: Int
    get() = when (this) {
        // The when has no else and covers each case, so a new WordGroup value will not compile
        // until it gets a title here and an entry in icon and tint.
        WordGroup.Due -> R.string.words_group_due
        WordGroup.Hard -> R.string.words_group_hard
        WordGroup.Learning -> R.string.words_group_learning
        WordGroup.New -> R.string.words_group_new
        WordGroup.Known -> R.string.words_group_known
    }

/**
 * Private, and read only by the circular badge in the WordSection header.
 */
private val WordGroup.icon: ImageVector
    get() = when (this) {
        WordGroup.Due -> Icons.Filled.Refresh
        WordGroup.Hard -> Icons.Filled.Warning
        WordGroup.Learning -> Icons.Filled.DateRange
        WordGroup.New -> Icons.Filled.Star
        WordGroup.Known -> Icons.Filled.CheckCircle
    }

/**
 * Public because the group's colour is reused for the summary counts, the header badges, the study
 * button and the tile stripes; some groups use Brand colours and others use fixed ARGB literals.
 */
val WordGroup.tint: Color
    get() = when (this) {
        WordGroup.Due -> Brand.coral
        WordGroup.Hard -> Color(0xFFE93D82)
        WordGroup.Learning -> Color(0xFFF76B15)
        WordGroup.New -> Brand.violet
        WordGroup.Known -> Color(0xFF30A46C)
    }

/** One tappable count per group; empty groups are dimmed and not clickable. */
@Composable
fun GroupSummary(
    counts: List<Pair<WordGroup, Int>>,
    onSelect: (WordGroup) -> Unit,
) {
    // Each entry gets weight 1f, so the columns split the width equally and follow the order of
    // counts, including any duplicate groups the caller passes.
    Row(
        modifier = Modifier.fillMaxWidth().glass().padding(vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A zero count is dimmed and disabled, so onSelect only fires for counts above zero; a
        // negative count stays fully opaque but is still not clickable.
        counts.forEach { (group, count) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .alpha(if (count == 0) 0.5f else 1f)
                    .clickable(enabled = count > 0) { onSelect(group) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The number takes the group tint and the label is capped at one line, so long
                // titles cannot push the columns out of line.
                Text("$count", style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold, color = group.tint)
                Text(stringResource(group.titleRes), style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}

/**
 * Draws one group's card; the header always shows, and the hint, study button, tile grid and
 * show-more row only show while collapsed is false. partners maps a card's sharedBy id to the name
 * shown on its tile.
 */
@Composable
fun WordSection(
    group: WordGroup,
    cards: List<WordCard>,
    partners: Map<String, String>,
    collapsed: Boolean,
    showAll: Boolean,
    onToggleCollapsed: () -> Unit,
    onToggleShowAll: () -> Unit,
    onSelect: (WordCard) -> Unit,
    onStudy: (() -> Unit)? = null,   // study-this-group action
) {
    // take returns the whole list when it has fewer than PREVIEW_COUNT items; with 9 cards and
    // showAll false, 6 tiles are shown in 3 rows.
    val shown = if (showAll) cards else cards.take(PREVIEW_COUNT)
    Column(
        modifier = Modifier.fillMaxWidth().glass().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header: tap to fold/unfold.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleCollapsed)
                .semantics { heading() },
        ) {
            Box(
                Modifier.size(30.dp).background(group.tint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative (null description) because the title text next to it
                // already names the group for accessibility.
                Icon(group.icon, null,
                    Modifier.size(18.dp), tint = Color.White)
            }
            Text(stringResource(group.titleRes),
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The badge counts all the cards, not just the ones shown, so it reads 9 even while
            // only 6 tiles are visible.
            Text("${cards.size}",
                modifier = Modifier
                    .background(group.tint.copy(alpha = 0.15f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = group.tint, fontWeight = FontWeight.SemiBold)
            // The weighted spacer pushes the arrow to the far right, whatever the title length.
            Spacer(Modifier.weight(1f))
            // A single down arrow turned -90 degrees points sideways when the section is collapsed
            // and down when it is open.
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.rotate(if (collapsed) -90f else 0f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        if (!collapsed) {
            // Only the Hard group gets the explanatory hint above its tiles.
            if (group == WordGroup.Hard) {
                Text(stringResource(R.string.words_hard_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The study button only appears when the caller passes onStudy, so groups with no
            // study action just leave it out.
            if (onStudy != null) {
                Row(
                    modifier = Modifier
                        .background(group.tint, CircleShape)
                        .clickable(onClick = onStudy)
                        .heightIn(min = 34.dp)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(Icons.Filled.PlayArrow, null, Modifier.size(18.dp), tint = Color.White)
                    Text(stringResource(R.string.words_study_group), color = Color.White,
                        fontWeight = FontWeight.SemiBold)
                }
            }
            // Two-per-row grid of word tiles.
            shown.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // sharedByName is null when the card has no sharedBy or partners has no entry
                    // for that id; in both cases the tile shows no partner icon.
                    pair.forEach { card ->
                        WordTile(
                            card = card,
                            tint = group.tint,
                            sharedByName = card.sharedBy?.let { partners[it] },
                            modifier = Modifier.weight(1f),
                            onClick = { onSelect(card) },
                        )
                    }
                    // With an odd number shown, the last row holds one tile, and this spacer takes
                    // the other half so the tile keeps the same width as the others; 5 cards give
                    // rows of 2, 2 and 1.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            // The toggle row only appears when some cards can be hidden. It stays after expanding
            // so the user can fold back to the preview.
            if (cards.size > PREVIEW_COUNT) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 36.dp)
                        .clickable(onClick = onToggleShowAll),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (showAll) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        null, tint = group.tint,
                    )
                    // The show-more text gets the number of hidden cards, for example 9 cards
                    // minus 6 gives 3.
                    Text(
                        if (showAll) stringResource(R.string.words_show_less)
                        else stringResource(R.string.words_show_more, cards.size - PREVIEW_COUNT),
                        color = group.tint, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * Draws one card as a rounded tile: a tinted stripe, then the term on top and its first meaning
 * below, each cut to one line.
 */
@Composable
private fun WordTile(
    card: WordCard,
    tint: Color,
    sharedByName: String?,   // nickname if this card arrived from a partner
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
                RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(start = 6.dp, end = 10.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thin stripe has a minimum height so it stays visible even when the text column is
        // short.
        Box(Modifier.width(3.dp).heightIn(min = 34.dp).background(tint, CircleShape))
        Spacer(Modifier.width(8.dp))
        // The weight makes the text column fill the width left after the stripe and spacer, so
        // long text is ellipsized rather than overflowing.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The term takes the remaining row width, so the partner icon stays visible at the
                // end instead of being pushed off by a long word.
                Text(card.term.text,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The icon's content description includes the partner's name, so screen readers
                // say who shared the card.
                if (sharedByName != null) {
                    Icon(
                        Icons.Filled.Email,
                        contentDescription = stringResource(R.string.word_from, sharedByName),
                        modifier = Modifier.size(14.dp),
                        tint = Brand.violet,
                    )
                }
            }
            // Falls back to the no-gloss string when gloss is null, meanings is null or the list
            // is empty; otherwise only the first meaning is shown.
            Text(card.gloss?.meanings?.firstOrNull() ?: stringResource(R.string.word_no_gloss),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

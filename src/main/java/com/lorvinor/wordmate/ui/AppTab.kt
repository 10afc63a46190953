/*
 * Defines the bottom-navigation destinations, pairing each with a string resource id for its title
 * and a filled Material icon.
 */
package com.lorvinor.wordmate.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.ui.graphics.vector.ImageVector
import com.lorvinor.wordmate.R

/** Top-level bottom-nav destinations as one enum. */
enum class AppTab(val title: Int, val icon: ImageVector) {
    /**
     * Entries iterate in declaration order, so Today comes first in entries and ordinal.
     */
    Today(R.string.tab_today, Icons.Filled.Home),
    Words(R.string.tab_words, Icons.Filled.DateRange),
    Pairs(R.string.tab_pairs, Icons.Filled.Favorite),
    Inbox(R.string.tab_inbox, Icons.Filled.Email),
}

/*
 * Composable lambdas for the today screen's slots: a settings icon, labels for the quick-review
 * and skip-placement buttons, and a large count. Brand's violet tints the icon and skip label, and
 * its gradient paints the count. The count lambda takes an AnimatedContentScope receiver and an
 * Int, so it can be handed straight to AnimatedContent, which calls it with each new value.
 */
package com.lorvinor.wordmate.ui.today

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.ReviewSession
import com.lorvinor.wordmate.ui.Brand

internal object TodayScreenSlots {
  /**
   * The settings screen's title string doubles as this icon's accessibility label.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Settings,
        contentDescription = stringResource(R.string.settings_title),
        tint = Brand.violet,
    )
  }

  // Slot that intentionally draws nothing.
  internal val emptyContent: @Composable () -> Unit = {}

  /**
   * The label always gets QUICK_SIZE as its format argument. The explicit fontWeight overrides
   * the weight that titleMedium carries.
   */
  internal val quickReviewButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.today_quick_review, ReviewSession.QUICK_SIZE),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
  }

  /**
   * The explicit color overrides the content color the enclosing button would otherwise give this
   * text.
   */
  internal val skipPlacementButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.placement_skip),
        color = Brand.violet,
        fontWeight = FontWeight.SemiBold,
    )
  }

  // Animated count, painted with the brand gradient.
  internal val doneCountText: @Composable AnimatedContentScope.(Int) -> Unit = {
    Text(
        text = it.toString(),
        fontSize = 56.sp,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.displayMedium.copy(brush = Brand.gradient),
    )
  }
}

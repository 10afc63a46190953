/*
 * Ready-made composable lambdas for the review screen's slots: close and undo icons, plus labels
 * for its buttons. Each label is looked up with stringResource while composing, so it follows the
 * current locale. Because the lambdas are properties of one object, callers pass the same instance
 * on every recomposition.
 */
package com.lorvinor.wordmate.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.lorvinor.wordmate.R

internal object ReviewScreenSlots {
  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.review_close))
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, so undo still points backward.
   */
  internal val undoIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.review_undo))
  }

  /**
   * The RowScope receiver matches the content parameter of Material 3 buttons, which lay their
   * content out in a row.
   */
  internal val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_done), fontWeight = FontWeight.SemiBold)
  }

  internal val knownButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.review_intro_known), fontWeight = FontWeight.SemiBold)
  }

  /**
   * Unlike the other labels, this one sets its own color, inversePrimary, which overrides the
   * content color the enclosing button would supply.
   */
  internal val undoButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.review_undo),
        color = MaterialTheme.colorScheme.inversePrimary,
        fontWeight = FontWeight.Bold,
    )
  }

  internal val dontKnowButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.review_dont_know), fontWeight = FontWeight.SemiBold)
  }

  // Slot that intentionally draws nothing.
  internal val emptyContent: @Composable () -> Unit = {}
}

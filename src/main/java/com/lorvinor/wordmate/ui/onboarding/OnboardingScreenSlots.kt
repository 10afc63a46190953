/*
 * Keeps the fixed pieces of onboarding UI as composable lambdas in an object, so each one is
 * created once and the same instance fills its slot on every recomposition. Each receiver type
 * matches the slot it fills: RowScope for button content, AnimatedVisibilityScope for content
 * shown or hidden with animation, and AnimatedContentScope taking the current goal count. Colours
 * come from Brand and from the active Material theme.
 */
package com.lorvinor.wordmate.ui.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.ui.Brand

// Shared composable lambdas used by the onboarding screen.
internal object OnboardingScreenSlots {
  /**
   * The colour is read from the current theme's onSurfaceVariant when composed, so it follows
   * whichever colour scheme is active.
   */
  val skipButtonText: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(text = stringResource(
                    id = R.string.onb_notif_skip,
            )
            , color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
    }

  /**
   * This is the only icon here with a content description, taken from the onb_back string; the
   * other icons pass null.
   */
  val backIcon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(
                    id = R.string.onb_back,
            )
            , tint = Brand.violet,
            )
    }

  val nameIcon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(imageVector = Icons.Filled.Person, contentDescription = null, tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
    }

  /**
   * The size is fixed at 20.dp, and the caller's AnimatedVisibility animates the check mark in and
   * out.
   */
  val selectedIcon: @Composable AnimatedVisibilityScope.() -> Unit = {
            androidx.compose.material3.Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = Brand.violet,
            )
    }

  /**
   * The minus sign is drawn as text at 26.sp rather than as an icon, while the increase control
   * uses Icons.Filled.Add.
   */
  val decreaseGoalText: @Composable () -> Unit = {
            androidx.compose.material3.Text(text = "−", fontSize = 26.sp, fontWeight = FontWeight.Bold,
            )
    }

  /**
   * The lambda receives the target count from AnimatedContent, so each change animates between the
   * old and new numbers; for example, 5 is shown centred as "5", painted with Brand.gradient
   * through the style's brush.
   */
  val goalCountText: @Composable AnimatedContentScope.(Int) -> Unit = {
            androidx.compose.material3.Text(text = "${it}", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = androidx.compose.material3.MaterialTheme.typography.displayLarge.copy(
                            brush = Brand.gradient,
            )
            ,)
    }

  val increaseGoalIcon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(imageVector = Icons.Filled.Add, contentDescription = null,
            )
    }
  }

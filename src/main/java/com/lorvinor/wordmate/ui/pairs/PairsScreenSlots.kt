/*
 * Holds ready-made composable lambdas that fill the content slots of the pairs screen's buttons,
 * floating action buttons and leave dialog, each resolving its label from string resources when it
 * is composed. Slots typed as RowScope extensions fit Row-scoped content parameters such as button
 * content; the plain ones fit title, text or icon slots. Being vals on an object, every caller
 * shares the same lambda instances across recompositions.
 */
package com.lorvinor.wordmate.ui.pairs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvinor.wordmate.R

internal object PairsScreenSlots {

    val joinButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pairs_join),
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * A null content description marks the icon as decorative, so the label must come from text
     * placed beside it.
     */
    val joinFabIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
    }
    /**
     * The error color is read from the current MaterialTheme during composition, so it follows
     * whichever theme wraps the caller.
     */
    val leaveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.pair_leave),
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    val joinFabText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pairs_join))
    }
    val leaveDialogText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.pair_leave_body))
    }
    /**
     * weight(1f) is only available inside RowScope; it makes the label take the width left after
     * the icon, with a 10 dp gap between them.
     */
    val sendWordButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
        Text(
            text = stringResource(R.string.send_word),
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        )
    }
    /**
     * Unlike inviteFabIcon, this icon carries a description and a fixed white tint, so it can be
     * used on its own without a text label.
     */
    val inviteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.pairs_invite),
            tint = Color.White
        )
    }
    val inviteFabText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pairs_invite))
    }
    val inviteFabIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
    }
    /**
     * Renders the same content as leaveButtonText.
     */
    val leaveConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.pair_leave),
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_cancel))
    }
    val leaveDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.pair_leave_title))
    }
}

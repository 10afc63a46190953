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

/**
 * Each lambda here reads only resources and theme and captures no state, so one shared instance
 * serves every call site, and passing the same instance keeps slot parameters equal across
 * recompositions.
 */
internal object ComposableSingletons {

    /**
     * The RowScope receiver lets this be passed where Row-scoped content is expected, such as
     * button content.
     */
    val lambda_1890028815: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pairs_join),
            fontWeight = FontWeight.SemiBold
        )
    }
    val lambda_2003631367: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
    }
    val lambda_1596938949: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.pair_leave),
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    val lambda_1340926021: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pairs_join))
    }
    val lambda_1369312448: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.pair_leave_body))
    }
    /**
     * weight(1f) gives the label all row width left after the icon; the icon needs no description
     * because the label beside it names the action.
     */
    val lambda_85789106: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
        Text(
            text = stringResource(R.string.send_word),
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        )
    }
    /**
     * This icon carries the invite text as its description because nothing in this lambda labels
     * it; the white tint stays fixed whatever the theme.
     */
    val lambda_339696165: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.pairs_invite),
            tint = Color.White
        )
    }
    val lambda_495160316: @Composable () -> Unit = {
        Text(text = stringResource(R.string.pairs_invite))
    }
    val lambda_888837122: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
    }
    val lambda_899473720: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.pair_leave),
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    val lambda_1429506822: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_cancel))
    }
    val lambda_386319071: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.pair_leave_title))
    }
}

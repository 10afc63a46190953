/*
 * Draws one lazy-list row for a quiz result. The entry at the index is shown as a line of text
 * with an icon. Tapping the row stores that result in openResult through OpenResultAction, so code
 * that watches the state can react to it.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.ui.design.glass

class QuizResultItem(
    private val items: List<Any?>,
    private val openResult: MutableState<com.lorvinor.wordmate.domain.QuizResult?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The entry at index must be a QuizResult; anything else fails the cast.
        val r = items[index] as com.lorvinor.wordmate.domain.QuizResult
        // Trophy for a perfect score, check mark otherwise.
        val icon = if (r.score == r.total) "🏆 " else "✅ "
        // Padding comes after clickable, so the padded space around the text is part of the tap
        // target.
        Text(
            icon + stringResource(R.string.quiz_result_line, r.toName, r.score, r.total),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth().glass().clickable(onClick = OpenResultAction(r, openResult)).padding(14.dp),
        )
    }
}

/*
 * Renders one incoming quiz as a card row: a gradient badge, two text lines filled from string
 * resources with the quiz's sender, question count and expiry, and a start pill. Only the start
 * pill calls the supplied start callback; the rest of the row does not respond to taps.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.design.glass

// One incoming quiz row with its badge, title, expiry line and start button.
@Composable
private fun QuizCard(quiz: IncomingQuiz, start: () -> Unit) {
    // The glass modifier comes before padding, so its styling covers the whole card while the 14
    // dp padding insets the content.
    Row(
        Modifier.fillMaxWidth().glass().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Quiz badge on the brand gradient
        Box(
            Modifier.size(52.dp).background(Brand.gradient, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("\u2753", fontSize = 24.sp) }
        // Weight 1f gives this column all the width left after the fixed 52 dp badge and the
        // button, so a long title wraps here instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            // The sender name and question count fill the quiz_incoming format in that order, so
            // its placeholders must expect them in that order.
            Text(
                stringResource(R.string.quiz_incoming, quiz.fromName, quiz.questionCount),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The expiry timestamp passes through relative before it is inserted into
            // quiz_expires.
            Text(
                stringResource(R.string.quiz_expires, relative(quiz.expiresAt)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Background and clickable come before padding, so both cover the padded area and the
        // whole pill responds to taps.
        Text(
            stringResource(R.string.quiz_start),
            Modifier.background(Brand.gradient, CircleShape)
                .clickable(onClick = start)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}

/*
 * Loads and shows the per-question report for one quiz result inside a scrolling sheet.
 * QuizReportSheet keeps the fetched report and an error key in remembered state, and fills them
 * from a LaunchedEffect that calls the view model's report for the given result. The body has
 * three outcomes: a spinner while neither value is set, the error banner once a failure arrives,
 * or the score headline followed by one ReportRow per question once the report arrives. ReportRow
 * draws a single question, coloured with the file's Right and Wrong tints.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.QuizReport
import com.lorvinor.wordmate.domain.QuizResult
import com.lorvinor.wordmate.ui.errorText
import com.lorvinor.wordmate.ui.messageKey
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.glass
import com.lorvinor.wordmate.vm.InboxViewModel

// Tints for the answer-check icon and the missed-answer line.

private val Right = Color(0xFF30A46C)

private val Wrong = Color(0xFFE5484D)

/**
 * Per-question report of a quiz result — name, score headline, and the
 * correct answer for every question, green (correct) or red (missed).
 */
@Composable
fun QuizReportSheet(model: InboxViewModel, result: QuizResult) {
    // Both values are held in remember, so they survive recomposition but start again from null
    // when the sheet leaves composition and returns.
    var report by remember { mutableStateOf<QuizReport?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the result id, so a different result fetches its report again, while recompositions
    // for the same id do not. The previous result's report and error go first.
    LaunchedEffect(result.id) {
        report = null
        error = null
        // A failure is turned into a message key and report stays null, so the body below shows
        // the banner without the spinner.
        runCatching { model.report(result) }
            .onSuccess { report = it }
            .onFailure { error = it.messageKey() }
    }
    Column(
        modifier =
            Modifier
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.quiz_results_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        ErrorBanner(errorText(error))
        // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null in
        // the else branch, which a delegated var cannot get.
        val rep = report
        if (rep == null) {
            // The spinner shows only while loading; once an error is set, the banner alone takes
            // the report's place.
            if (error == null) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        } else {
            // The headline passes the recipient name, the score and the total into the string
            // resource, for example 7 and 10 for seven right out of ten.
            Text(
                stringResource(R.string.quiz_result_line, result.toName, rep.score, rep.total),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Rows are emitted in the order of the report's list, straight into the scrolling
            // column rather than a lazy list, so every row is composed at once.
            rep.questions.forEach { ReportRow(it) }
        }
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun ReportRow(q: QuizReport.Item) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // The icon and tint follow correct, so a missed question gets a red cross and a right one gets
    // a green check.
    Row(
        modifier = Modifier.fillMaxWidth().glass().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            if (q.correct) Icons.Filled.CheckCircle else Icons.Filled.Close,
            null,
            tint = if (q.correct) Right else Wrong,
        )
        // weight(1f) gives the text column whatever width the icon leaves, so long text wraps
        // inside the row instead of pushing past it.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                Text(q.text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                q.pronunciation?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = dim)
                }
            }
            Text(q.answer, color = dim)
            // Show the gloss only when it differs from the answer itself.
            q.meaning?.takeIf { it != q.answer }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = dim)
            }
            // Correct answers show neither line. For a miss, a null chosen gives the skipped note,
            // while a non-null one is quoted in red in the chose line.
            if (!q.correct) {
                q.chosen?.let {
                    Text(
                        stringResource(R.string.quiz_report_chose, it),
                        style = MaterialTheme.typography.bodySmall,
                        color = Wrong,
                        fontWeight = FontWeight.Medium,
                    )
                } ?: Text(
                    stringResource(R.string.quiz_report_skipped),
                    style = MaterialTheme.typography.bodySmall,
                    color = Wrong,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/*
 * Renders one incoming quiz from a list as a card whose action opens that quiz.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorvinor.wordmate.domain.IncomingQuiz

@Composable
fun LazyItemScope.InboxQuizItem(
    index: Int,
    items: List<IncomingQuiz>,
    onOpenQuiz: (IncomingQuiz) -> Unit,
) {
    // The index must fall within items, or this lookup throws.
    val quiz = items[index]
    QuizCard(quiz, OpenQuizAction(onOpenQuiz, quiz))
}

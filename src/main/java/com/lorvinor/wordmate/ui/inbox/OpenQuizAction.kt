package com.lorvinor.wordmate.ui.inbox

// Opens the given incoming quiz when invoked.
internal class OpenQuizAction(
    private val onOpenQuiz: (com.lorvinor.wordmate.domain.IncomingQuiz) -> Unit,
    private val quiz: com.lorvinor.wordmate.domain.IncomingQuiz,
) : () -> Unit {
    /**
     * Takes no arguments because the quiz is fixed when the action is built.
     */
    override fun invoke() {
        onOpenQuiz(quiz)
    }
}

package com.lorvinor.wordmate.domain

// State machine for taking a quiz: moving forward and back, mapping answers.
class QuizSession(val quiz: Quiz) {
    // The option chosen at each index. Unanswered is null (-1 on submission).
    private val answerList = MutableList<Int?>(quiz.questions.size) { null }
    val answers: List<Int?> get() = answerList

    var index: Int = 0
        private set

    val current: QuizQuestion? get() = quiz.questions.getOrNull(index)

    fun choose(option: Int) {
        val q = current ?: return
        // Out-of-range options are ignored; the answer and index stay unchanged.
        if (option !in q.options.indices) return
        answerList[index] = option
        // On the last question the index stays put, so choosing again overwrites that answer.
        if (index < quiz.questions.size - 1) index += 1
    }

    fun back() {
        if (index > 0) index -= 1
    }

    // Whether every question is answered.
    val isComplete: Boolean get() = answerList.all { it != null }

    // Progress from 0 to 1, by answers given.
    val progress: Double
        get() {
            // An empty quiz counts as fully done and avoids dividing by zero.
            if (quiz.questions.isEmpty()) return 1.0
            return answerList.count { it != null }.toDouble() / quiz.questions.size
        }

    // The answer list for submission (unanswered is -1).
    val submission: List<Int> get() = answerList.map { it ?: -1 }
}

package com.lorvinor.wordmate.domain

// 퀴즈 풀이 상태머신. 앞으로/뒤로 이동, 답안 매핑.
class QuizSession(val quiz: Quiz) {
    // index별 선택한 옵션. 미응답은 null (제출 시 -1)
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

    // 모든 문항에 답했는가
    val isComplete: Boolean get() = answerList.all { it != null }

    // 0...1 진행도 (답안 기준)
    val progress: Double
        get() {
            // An empty quiz counts as fully done and avoids dividing by zero.
            if (quiz.questions.isEmpty()) return 1.0
            return answerList.count { it != null }.toDouble() / quiz.questions.size
        }

    // 제출용 답안 목록 (미응답 -1)
    val submission: List<Int> get() = answerList.map { it ?: -1 }
}

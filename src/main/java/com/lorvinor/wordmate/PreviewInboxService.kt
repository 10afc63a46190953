/*
 * Serves fixed in-memory inbox and quiz data through InboxService, so screens can render without a
 * server. Shared words are rebuilt on each fetch with times counted back from the current instant.
 * One quiz value and one draft value are returned by the quiz calls, whatever id is passed. Calls
 * that would change state either do nothing or return a constant, and the change stream never
 * emits, so observers never refresh.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.Example
import com.lorvinor.wordmate.domain.Gloss
import com.lorvinor.wordmate.domain.InboxService
import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.domain.Quiz
import com.lorvinor.wordmate.domain.QuizDraft
import com.lorvinor.wordmate.domain.QuizDraftQuestion
import com.lorvinor.wordmate.domain.QuizList
import com.lorvinor.wordmate.domain.QuizOutcome
import com.lorvinor.wordmate.domain.QuizQuestion
import com.lorvinor.wordmate.domain.QuizReport
import com.lorvinor.wordmate.domain.QuizResult
import com.lorvinor.wordmate.domain.SharedWord
import com.lorvinor.wordmate.domain.Term

import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** Preview/demo shared-words inbox. */
object PreviewInboxService : InboxService {
    /**
     * Both parameters are ignored. All three items take their time from one now value, so share-3
     * (an hour ago) is oldest, then share-1 (ten minutes) and share-2 (five minutes).
     */
    override suspend fun fetchSharedWords(me: String, explainLang: String): List<SharedWord> {
        val cozy = Term("cozy", "en", "cozy", "tính từ", "/ˈkoʊ.zi/")
        val gloss = Gloss(
            listOf("ấm cúng", "dễ chịu"),
            listOf(Example("This café is so cozy.", "Quán cà phê này ấm cúng quá.")),
        )
        // Read once, so the offsets stay consistent with each other within one list.
        val now = Instant.now()
        return listOf(
            SharedWord("share-1", "lan", "Lan", "Từ này dễ thương lắm 🥰",
                cozy, gloss, now.minusSeconds(600)),
            SharedWord("share-2", "tom", "Tom", null,
                cozy, gloss, now.minusSeconds(300)),
            SharedWord("share-3", "tom", "Tom", "For your trip ✈️",
                Term("luggage", "en", "luggage", "danh từ", "/ˈlʌɡɪdʒ/"),
                Gloss(listOf("hành lý")), now.minusSeconds(3600)),
        )
    }

    /**
     * Accepting and declining both have no effect; the next fetch returns the same three shares.
     */
    override suspend fun respond(shareId: String, accept: Boolean) = Unit

    /**
     * The id is built from the term alone: termId "cozy" gives "share-cozy".
     */
    override suspend fun sendWord(pairId: String, termId: String, message: String?): String = "share-$termId"

    /**
     * emptyFlow completes at once without emitting.
     */
    override fun changes(): Flow<Unit> = emptyFlow()

    /**
     * Its id is reused by listQuizzes, so opening the listed incoming quiz returns these four
     * questions.
     */
    private val quiz = Quiz(
        id = "quiz-1",
        questions = listOf(
            QuizQuestion("a", "cozy", "/ˈkoʊ.zi/", listOf("ấm cúng", "ngon", "xa", "buồn")),
            QuizQuestion("b", "luggage", "/ˈlʌɡɪdʒ/", listOf("vé", "hành lý", "bản đồ", "tàu hỏa")),
            QuizQuestion("c", "grateful", null, listOf("biết ơn", "lo lắng", "chán", "vui")),
            QuizQuestion("d", "sunset", null, listOf("bình minh", "mưa", "hoàng hôn", "gió")),
        ),
    )

    /**
     * The expiry is 144000 seconds (40 hours) after now. The count 4 matches the quiz's question
     * count. Instant.now() is called separately for each field, so the timestamps can differ
     * slightly.
     */
    override suspend fun listQuizzes(): QuizList = QuizList(
        incoming = listOf(IncomingQuiz(quiz.id, "pair-lan", "Lan", Instant.now(), Instant.now().plusSeconds(144000), 4)),
        results = listOf(QuizResult("r1", "pair-tom", "Tom", 7, 8, Instant.now())),
    )

    /**
     * The id is ignored.
     */
    override suspend fun openQuiz(id: String): Quiz = quiz

    /**
     * Fixed outcome whatever the answers; correct points at ấm cúng, hành lý, biết ơn and
     * hoàng hôn in each question's option list.
     */
    override suspend fun submitQuiz(id: String, answers: List<Int>): QuizOutcome =
        QuizOutcome(score = 3, total = 4, correct = listOf(0, 1, 0, 2))

    /**
     * Five questions; g3 has null in its last field.
     */
    private val draft = QuizDraft(
        id = "draft-1",
        pairId = "pair-lan",
        toName = "Lan",
        canReroll = true,
        questions = listOf(
            QuizDraftQuestion("g1", "gemütlich", "/ɡəˈmyːtlɪç/", "cozy", "ấm cúng"),
            QuizDraftQuestion("g2", "Gepäck", null, "luggage", "hành lý"),
            QuizDraftQuestion("g3", "dankbar", null, "grateful", null),
            QuizDraftQuestion("g4", "Sonnenuntergang", null, "sunset", "hoàng hôn"),
            QuizDraftQuestion("g5", "Fahrkarte", null, "ticket", "vé"),
        ),
    )

    override suspend fun draftQuiz(pairId: String): QuizDraft = draft

    /**
     * The same draft comes back, so canReroll stays true.
     */
    override suspend fun rerollQuiz(id: String): QuizDraft = draft

    /**
     * Filters the original draft each time, so removals do not add up: index 2 drops g3 and leaves
     * four, a second call with index 0 returns g2 through g5. An index outside 0..4 keeps all
     * five.
     */
    override suspend fun removeQuizQuestion(id: String, index: Int): QuizDraft =
        draft.copy(questions = draft.questions.filterIndexed { i, _ -> i != index })

    /**
     * Five matches the number of questions in the draft.
     */
    override suspend fun sendQuiz(id: String): Int = 5

    override suspend fun discardQuiz(id: String) = Unit

    /**
     * Only the id is echoed. Items a and c are flagged true, which agrees with score 2 of 4.
     */
    override suspend fun quizReport(id: String): QuizReport = QuizReport(
        id = id,
        score = 2, total = 4,
        questions = listOf(
            QuizReport.Item("a", "cozy", "/ˈkoʊ.zi/", "ấm cúng", "ấm cúng", true, "ấm cúng"),
            QuizReport.Item("b", "luggage", null, "hành lý", "vé", false, "hành lý"),
            QuizReport.Item("c", "grateful", null, "biết ơn", "biết ơn", true, "biết ơn"),
            QuizReport.Item("d", "sunset", null, "hoàng hôn", null, false, "hoàng hôn"),
        ),
    )
}

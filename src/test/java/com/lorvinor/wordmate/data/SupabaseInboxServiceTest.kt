/*
 * Tests SupabaseInboxService with two paired people whose languages cross, so a shared word must
 * be in the recipient's target language. The tests cover sending, accepting and declining a shared
 * word, and a partner quiz moving from draft through reroll, trimming, sending and answering to
 * the sender's report. They also cover discarding a draft and realtime notice of new shares.
 * Refusals are checked by their reason codes through expectError.
 */
package com.lorvinor.wordmate.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupabaseInboxServiceTest {
    // Lan (Vietnamese, learning English) and Tom (English, learning Vietnamese).
    private val lan = person("Lan")
    private val tom = person("Tom", native = "en", target = "vi")
    /**
     * These properties run each time the class is instantiated, and JUnit creates one instance per
     * test, so every test gets fresh people and a fresh pair.
     */
    private val pairId = pair(lan, tom)

    @Test
    fun aSharedWordIsAcceptedOrDeclined() = runBlocking {
        val pho = term("vi", "phở")
        val shareId = lan.inbox.sendWord(pairId, pho, "Try this!")
        // Sending the same term twice is refused. So are a term outside Tom's target language and
        // a sender outside the pair.
        expectError("already_sent") { lan.inbox.sendWord(pairId, pho, null) }
        expectError("wrong_language") { lan.inbox.sendWord(pairId, term("en", "water"), null) }
        expectError("pair_not_found") { person("Mai").inbox.sendWord(pairId, pho, null) }

        // Tom sees the share with its gloss in English, while Lan, the sender, sees nothing in her
        // own list.
        val shared = tom.inbox.fetchSharedWords(tom.id, "en").single()
        assertEquals(listOf<Any?>(shareId, lan.id, "Lan", "Try this!", "phở"), listOf(shared.id, shared.fromId, shared.fromName, shared.message, shared.term.text))
        assertEquals(listOf("pho (noodle soup)"), shared.gloss?.meanings)
        assertTrue(lan.inbox.fetchSharedWords(lan.id, "vi").isEmpty())
        // Only the recipient may respond; the sender gets share_not_found.
        expectError("share_not_found") { lan.inbox.respond(shareId, true) }

        tom.inbox.respond(shareId, true)
        assertTrue(tom.inbox.fetchSharedWords(tom.id, "en").isEmpty())
        // Accepting adds the term to Tom's cards, with sharedBy set to Lan, and clears it from his
        // inbox. After that, sending the same term is refused because Tom already has it.
        val card = tom.words.fetchCards("en").single()
        assertEquals(pho to lan.id, card.term.id to card.sharedBy)
        expectError("already_has_word") { lan.inbox.sendWord(pairId, pho, null) }

        // Declining adds no card, so Tom still has one, and it also clears the share.
        tom.inbox.respond(lan.inbox.sendWord(pairId, term("vi", "cay"), null), false)
        assertEquals(1, tom.words.fetchCards("en").size)
        assertTrue(tom.inbox.fetchSharedWords(tom.id, "en").isEmpty())
    }

    @Test
    fun aQuizGoesFromDraftToReport() = runBlocking {
        // With no reviews from Tom yet, drafting is refused; after tom.review(0) it succeeds.
        expectError("not_enough_words") { lan.inbox.draftQuiz(pairId) }
        tom.review(0)
        val draft = lan.inbox.draftQuiz(pairId)
        assertEquals(listOf<Any>("Tom", 5, true), listOf(draft.toName, draft.questions.size, draft.canReroll))
        val tomsWords = tom.words.fetchCards("en").associate { it.term.id to it.gloss?.meanings?.first() }
        // Each question's answer is the first meaning of the quizzed term in Tom's own cards.
        assertTrue(draft.questions.all { tomsWords[it.termId] == it.answer })
        // Rerolling keeps the draft's id.
        assertEquals(draft.id, lan.inbox.rerollQuiz(draft.id).id)
        val trimmed = lan.inbox.removeQuizQuestion(draft.id, 0)
        assertEquals(4, trimmed.questions.size)
        // Removing a question from four is refused, and index 9 does not name a question.
        expectError("too_few_questions") { lan.inbox.removeQuizQuestion(draft.id, 0) }
        expectError("invalid_question") { lan.inbox.removeQuizQuestion(draft.id, 9) }
        // sendQuiz returns the question count. While that quiz is pending, a new draft for the
        // pair is refused.
        assertEquals(4, lan.inbox.sendQuiz(draft.id))
        expectError("challenge_pending") { lan.inbox.draftQuiz(pairId) }

        val incoming = tom.inbox.listQuizzes().incoming.single()
        assertEquals(listOf<Any>(draft.id, "Lan", 4), listOf(incoming.id, incoming.fromName, incoming.questionCount))
        val quiz = tom.inbox.openQuiz(draft.id)
        assertEquals(trimmed.questions.map { it.text }, quiz.questions.map { it.text })
        // Tom answers the first three right and skips the last.
        val answers = quiz.questions.mapIndexed { i, q -> if (i < 3) q.options.indexOf(trimmed.questions[i].answer) else -1 }
        val outcome = tom.inbox.submitQuiz(draft.id, answers)
        assertEquals(3 to 4, outcome.score to outcome.total)
        // The first three entries of outcome.correct equal the indexes Tom chose, since he chose
        // the right ones.
        assertEquals(answers.take(3), outcome.correct.take(3))
        // Once submitted, the quiz cannot be reopened and leaves Tom's incoming list.
        expectError("challenge_not_found") { tom.inbox.openQuiz(draft.id) }
        assertTrue(tom.inbox.listQuizzes().incoming.isEmpty())

        val result = lan.inbox.listQuizzes().results.single()
        assertEquals(listOf<Any>("Tom", 3, 4), listOf(result.toName, result.score, result.total))
        val report = lan.inbox.quizReport(draft.id)!!
        assertEquals(listOf(true, true, true, false), report.questions.map { it.correct })
        // The report gives the chosen option for answered questions and null for the skipped one.
        assertEquals(trimmed.questions[0].answer, report.questions[0].chosen)
        assertNull(report.questions[3].chosen)
    }

    @Test
    fun aDraftCanBeDiscarded() = runBlocking {
        tom.review(0)
        val draft = lan.inbox.draftQuiz(pairId)
        lan.inbox.discardQuiz(draft.id)
        // A discarded draft can no longer be sent and never reaches Tom.
        expectError("challenge_not_found") { lan.inbox.sendQuiz(draft.id) }
        assertTrue(tom.inbox.listQuizzes().incoming.isEmpty())
    }

    @Test
    fun theInboxHearsOfNewShares() = runBlocking {
        // Tom hears of a share sent to him. Mai, who is outside the pair, hears nothing within one
        // second.
        assertTrue(changeAfter(tom.client, tom.inbox.changes(), channels = 3) { lan.inbox.sendWord(pairId, term("vi", "ngon"), null) })
        val outsider = person("Mai")
        assertFalse(changeAfter(outsider.client, outsider.inbox.changes(), channels = 3, waitMillis = 1_000) {
            lan.inbox.sendWord(pairId, term("vi", "cay"), null)
        })
    }
}

package com.lorvinor.wordmate.domain

import kotlinx.coroutines.flow.Flow

/**
 * Inbound side of word sharing: the words sent to this user, plus the quiz
 * drafting, sending and answering operations.
 */
interface InboxService {
    /** Words shared with [me]. */
    suspend fun fetchSharedWords(me: String, explainLang: String): List<SharedWord>

    /** Emits whenever the inbox changes. */
    fun changes(): Flow<Unit>

    /** Shares a term with a pair; returns the new share's id. */
    suspend fun sendWord(pairId: String, termId: String, message: String?): String

    /** Accepts or declines a shared word. */
    suspend fun respond(shareId: String, accept: Boolean)

    /** Drafts a quiz for a pair. */
    suspend fun draftQuiz(pairId: String): QuizDraft

    /** Regenerates a quiz draft. */
    suspend fun rerollQuiz(id: String): QuizDraft

    /** Removes one question from a draft. */
    suspend fun removeQuizQuestion(id: String, index: Int): QuizDraft

    /** Sends a draft. */
    suspend fun sendQuiz(id: String): Int

    /** Discards a draft. */
    suspend fun discardQuiz(id: String)

    /** Opens a sent quiz for answering. */
    suspend fun openQuiz(id: String): Quiz

    /** Submits answers to a quiz. */
    suspend fun submitQuiz(id: String, answers: List<Int>): QuizOutcome

    /** Lists quizzes. */
    suspend fun listQuizzes(): QuizList

    /** The report for a quiz, or null if there is none. */
    suspend fun quizReport(id: String): QuizReport?
}

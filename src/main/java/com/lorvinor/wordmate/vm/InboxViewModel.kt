/*
 * Holds the inbox screen's shared words, incoming quizzes, quiz results and voice items in one
 * StateFlow and changes it through the inbox, words and voice services. configure must run before
 * load, because load passes the user id and explanation language to the fetch calls. load fetches
 * everything and then fills in missing glosses. respond, rate, dismiss and submit each call a
 * service and then remove the handled entry locally, without reloading. startLive reloads the
 * inbox whenever the change stream emits.
 */
package com.lorvinor.wordmate.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.InboxService
import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.domain.NoVoiceService
import com.lorvinor.wordmate.domain.Quiz
import com.lorvinor.wordmate.domain.QuizOutcome
import com.lorvinor.wordmate.domain.QuizReport
import com.lorvinor.wordmate.domain.QuizResult
import com.lorvinor.wordmate.domain.QuizSession
import com.lorvinor.wordmate.domain.SharedWord
import com.lorvinor.wordmate.domain.SharedWordGroup
import com.lorvinor.wordmate.domain.VoiceInboxItem
import com.lorvinor.wordmate.domain.VoiceKind
import com.lorvinor.wordmate.domain.VoiceService
import com.lorvinor.wordmate.domain.VoiceVerdict
import com.lorvinor.wordmate.domain.WordsService
import com.lorvinor.wordmate.domain.groupedByTerm
import com.lorvinor.wordmate.ui.voice.Recording
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class InboxViewModel @Inject constructor(
    val inbox: InboxService,
    val words: WordsService,
    val voice: VoiceService = NoVoiceService,
) : ViewModel() {

    /**
     * Immutable snapshot of the inbox; groups, isEmpty and badgeCount are recomputed on every
     * access.
     */
    data class State(
        val sharedWords: List<SharedWord> = emptyList(),
        val quizzes: List<IncomingQuiz> = emptyList(),
        val results: List<QuizResult> = emptyList(),
        val voiceItems: List<VoiceInboxItem> = emptyList(),
        val loaded: Boolean = false,
        val errorKey: String? = null,
    ) {
        val groups get() = sharedWords.groupedByTerm()
        val isEmpty get() = sharedWords.isEmpty() && quizzes.isEmpty() &&
            results.isEmpty() && voiceItems.isEmpty()
        /** Counts word groups, quizzes and voice items; results are left out. */
        val badgeCount get() = groups.size + quizzes.size + voiceItems.size
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Stays empty until configure runs, and load passes it to fetchSharedWords unchanged.
     */
    private var myId: String = ""
    private var explainLang: String = "en"
    /** Sets the current user and the language used for explanations. */
    fun configure(me: String, explainLang: String) {
        this.myId = me
        this.explainLang = explainLang
    }
    val me: String get() = myId

    suspend fun load() {
        // Shared words and quizzes are fetched in sequence, and an AppError from either skips the
        // whole update below.
        try {
            val sharedNow = inbox.fetchSharedWords(myId, explainLang)
            val quizzesNow = inbox.listQuizzes()
            // A failed voice load must not break the rest of the inbox.
            val voiceNow = runCatching { voice.inbox(explainLang) }.getOrNull()
            // If the voice fetch failed, voiceNow is null and the voice items already in state are
            // kept.
            _state.update {
                it.copy(
                    loaded = true, errorKey = null,
                    sharedWords = sharedNow, quizzes = quizzesNow.incoming,
                    results = quizzesNow.results, voiceItems = voiceNow ?: it.voiceItems,
                )
            }
        } catch (e: AppError) {
            // The error key is shown only when the state holds nothing at all; otherwise the
            // earlier lists stay and errorKey is set to null.
            _state.update { it.copy(loaded = true, errorKey = if (it.isEmpty) e.messageKey else null) }
        }
        // Runs even after an error, enriching one group at a time. A failed enrich is dropped for
        // that group, and a success sets the gloss on every share with that term id.
        _state.value.groups.filter { it.gloss == null }.forEach { group ->
            runCatching { words.enrich(group.term.text, group.term.lang, explainLang) }
                .onSuccess { e -> _state.update { it.copy(sharedWords = it.sharedWords.map { s -> if (s.term.id == group.term.id) s.copy(gloss = e.gloss) else s }) } }
        }
    }

    /** Answers the shares for this word, then drops them from the list. */
    suspend fun respond(group: SharedWordGroup, accept: Boolean) {
        // The service gets only the id of the group's first share, while the update below removes
        // every share with the group's term id.
        inbox.respond(group.shares[0].id, accept)
        _state.update { s -> s.copy(sharedWords = s.sharedWords.filterNot { it.term.id == group.term.id }) }
    }

    suspend fun rate(item: VoiceInboxItem, verdict: VoiceVerdict, reply: Recording?) {
        // The reply is sent first; if sending throws, the reaction and the local removal do not
        // happen.
        reply?.let { VoiceSender(voice).send(it, item.pairId, item.termId, VoiceKind.Reply, item.id) }
        voice.react(item.id, verdict)
        _state.update { s -> s.copy(voiceItems = s.voiceItems.filterNot { it.id == item.id }) }
    }

    suspend fun dismiss(item: VoiceInboxItem) {
        // Marks the result as seen on the server before the item leaves the local list.
        voice.seenResult(item.id)
        _state.update { s -> s.copy(voiceItems = s.voiceItems.filterNot { it.id == item.id }) }
    }

    suspend fun openQuiz(quiz: IncomingQuiz): Quiz = inbox.openQuiz(quiz.id)

    suspend fun submit(session: QuizSession): QuizOutcome {
        // If submitQuiz throws, the quiz stays in the list.
        val outcome = inbox.submitQuiz(session.quiz.id, session.submission)
        _state.update { s -> s.copy(quizzes = s.quizzes.filterNot { it.id == session.quiz.id }) }
        return outcome
    }

    suspend fun report(result: QuizResult): QuizReport? = inbox.quizReport(result.id)

    private var live: Job? = null
    /** Each change reloads the inbox after a short delay. */
    fun startLive() {
        // Prevents a second collector while one is still running.
        if (live?.isActive == true) return
        live = viewModelScope.launch {
            // A failing change stream stops live updates without crashing the scope, until the
            // next startLive starts them again.
            runCatching {
                // collect handles changes one after another, so each change waits 500 ms and then
                // runs a full load before the next one.
                inbox.changes().collect { delay(500); load() }
            }
        }
    }
}

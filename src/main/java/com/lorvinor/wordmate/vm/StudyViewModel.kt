/*
 * Holds the study screen's state: the user's word cards, the active language, today's review count
 * and the number of reviews still waiting to upload. configure must run first to bind a per-user
 * ReviewStore. load fetches cards from WordsService, keeps any newer local card states from the
 * store's pending snapshot, and then calls sync. record writes each review to the store before
 * updating the state optimistically and starts a background sync. sync uploads pending reviews and
 * cards through StudyService and acknowledges what the server accepted, and a Mutex lets only one
 * sync run at a time.
 */
package com.lorvinor.wordmate.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvinor.wordmate.data.ReviewStore
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.Fsrs
import com.lorvinor.wordmate.domain.FsrsCard
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.LocalDay
import com.lorvinor.wordmate.domain.PendingCard
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.domain.SessionPlanner
import com.lorvinor.wordmate.domain.StudyService
import com.lorvinor.wordmate.domain.SupportedLanguages
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.WordsService
import com.lorvinor.wordmate.domain.active
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@HiltViewModel
class StudyViewModel @Inject constructor(
    private val words: WordsService,
    private val study: StudyService,
    private val stores: ReviewStoreFactory,
) : ViewModel() {

    /**
     * Immutable snapshot published through state; the derived values below are recomputed on every
     * read rather than stored.
     */
    data class State(
        val cards: List<WordCard> = emptyList(),
        val activeLanguage: LearningLanguage? = null,
        val reviewedToday: Int = 0,
        val pendingCount: Int = 0,
        val loaded: Boolean = false,
        val errorKey: String? = null,
    ) {
        val activeLang: String? get() = activeLanguage?.lang
        val unstudiedCount: Int get() = cards.count { it.isNew }
        /**
         * Keyed by term id, so if two cards share a term, the later one in the list wins.
         */
        val cardStates: Map<String, FsrsCard> get() = cards.associate { it.term.id to it.fsrs }
        val hasPath: Boolean get() = SupportedLanguages.withDictionary.contains(activeLang)

        fun cardsOf(lesson: Lesson): List<WordCard> {
            val byTerm = cards.associateBy { it.term.id }
            // Keeps the lesson's term order, skips term ids that have no loaded card, and leaves
            // only cards that are new or still in learning.
            return lesson.termIds.mapNotNull(byTerm::get).filter { it.isNew || it.fsrs.isLearning }
        }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val fsrs = Fsrs()
    private lateinit var store: ReviewStore
    private var storeUserId: String? = null
    private var explainLang: String? = null
    /**
     * The number of reviews per day that goalProgress and SessionPlanner measure against.
     */
    var dailyGoal = 10
        private set

    /**
     * Clock source; today and intervals both read it, so replacing it moves the day boundary and
     * the previews together.
     */
    var now: () -> Instant = { Instant.now() }
    private val today: String get() = LocalDay.of(now())

    /** Sets the daily goal; the store given is kept on later calls until another user signs in. */
    fun configure(userId: String, dailyGoal: Int, store: ReviewStore = stores.forUser(userId)) {
        this.dailyGoal = dailyGoal
        // The store is replaced only when the user changes, so a store built by the default
        // argument for the same user is dropped.
        if (userId != storeUserId) { this.store = store; storeUserId = userId }
    }

    val goalProgress: Float
        get() = if (dailyGoal == 0) 1f else (_state.value.reviewedToday.toFloat() / dailyGoal).coerceAtMost(1f)

    fun session(): List<WordCard> =
        SessionPlanner.plan(_state.value.cards, now(), dailyGoal, _state.value.reviewedToday)

    suspend fun load(explainLang: String) {
        this.explainLang = explainLang
        try {
            // If fetching the languages fails, the previously known active language is kept.
            val language = runCatching { words.fetchLearningLanguages().active }
                .getOrDefault(_state.value.activeLanguage)
            val lang = language?.lang
            val fetched = words.fetchCards(explainLang)
            val s = store
            // Runs with the ids of all fetched cards before the pending snapshot is read.
            s.discard(fetched.map { it.id }.toSet())
            // Only cards of the active language enter the session; with no active language all are kept.
            val cards = fetched.filter { lang == null || it.term.lang == lang }
            // A local card state that is newer than the server's copy wins.
            val snapshot = s.pending()
            val merged = cards.map { card ->
                snapshot.cards[card.id]
                    ?.takeIf { (it.lastReview ?: Instant.MIN) > (card.fsrs.lastReview ?: Instant.MIN) }
                    ?.let { card.copy(fsrs = it) }
                    ?: card
            }

            // Best effort: the server's count wins when reachable; otherwise the last synced count is used.
            var reviewedToday = snapshot.syncedCounts[today] ?: 0
            runCatching { study.reviewsCount(today) }
                .onSuccess {
                    reviewedToday = it
                    s.setSyncedCount(it, today)
                }

            _state.update { prev ->
                prev.copy(
                    cards = merged,
                    activeLanguage = language,
                    reviewedToday = reviewedToday + snapshot.reviews.count { it.localDate == today },
                    pendingCount = snapshot.reviews.size,
                    loaded = true,
                    errorKey = null,
                )
            }
        } catch (e: AppError) {
            // The error key is set only when no cards are loaded yet; otherwise the earlier cards
            // stay visible without an error.
            _state.update { it.copy(loaded = true, errorKey = if (it.cards.isEmpty()) e.messageKey else null) }
        }
        // Runs even after a failed load, so queued reviews can still upload.
        sync()
    }

    suspend fun record(review: PendingReview, card: PendingCard) {
        // Stored first, then the optimistic UI update.
        store.enqueue(review, card.userWordId, card.card)
        _state.update { prev ->
            prev.copy(
                cards = prev.cards.map { if (it.id == card.userWordId) it.copy(fsrs = card.card) else it },
                reviewedToday = prev.reviewedToday + 1,
                pendingCount = prev.pendingCount + 1,
            )
        }
        // Upload in the background; callers don't wait for it.
        viewModelScope.launch { sync() }
    }

    /** Back in the foreground: reloads today's deck and counts as the last [load] did (which syncs). */
    suspend fun refresh() = explainLang?.let { load(it) } ?: sync()

    /** Records from a non-suspending caller, in the view model's scope. */
    fun recordLater(review: PendingReview, card: PendingCard) {
        viewModelScope.launch { record(review, card) }
    }

    suspend fun sync() {
        // Only one sync runs at a time; a call made meanwhile waits for it, then uploads what is left.
        if (!::store.isInitialized) return
        syncing.lock()
        val s = store
        try {
            val snapshot = s.pending()
            // This early return still releases the lock through the finally block.
            if (snapshot.reviews.isEmpty() && snapshot.cards.isEmpty()) return
            val accepted = runCatching {
                study.sync(snapshot.reviews, snapshot.cards.map { PendingCard(it.key, it.value) })
            }.getOrNull() ?: return
            s.acknowledge(accepted, snapshot.cards)
            // Re-reads the store instead of subtracting, so reviews that record queued during the
            // upload stay counted.
            _state.update { it.copy(pendingCount = s.pending().reviews.size) }
        } finally {
            syncing.unlock()
        }
    }

    /**
     * Initialised with the other properties at construction, so it exists before any call to sync.
     */
    private val syncing = Mutex()

    /** Interval previews for the rating buttons (pure). */
    fun intervals(card: WordCard): Map<Rating, Duration> {
        val now = now()
        return Rating.entries.associateWith {
            // Each rating maps to the time from now until the due date that FSRS would set; the
            // card itself is not changed.
            Duration.between(now, fsrs.next(card.fsrs, now, it).due)
        }
    }
}

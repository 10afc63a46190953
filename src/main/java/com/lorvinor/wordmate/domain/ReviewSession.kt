package com.lorvinor.wordmate.domain

import java.time.Instant
import java.time.ZoneId

/**
 * In-memory state of a study session: which card is shown, the two-step introduction of new
 * words (intro → choose meaning → rate), cards coming back within the learn-ahead window, and
 * the missed and learned words of the session.
 */
class ReviewSession private constructor(
    private val queue: ArrayDeque<WordCard>,   // cards not yet shown, in order
    val total: Int,
) {

    /**
     * total is fixed at the starting card count, and the first card is shown at once, so an empty
     * list gives a session that is already finished.
     */
    constructor(cards: List<WordCard>) : this(ArrayDeque(cards), cards.size) {
        current = queue.removeFirstOrNull()
    }

    var current: WordCard? = null
        private set
    var reviewedCount = 0; private set
    var newWordsCount = 0; private set
    /** Cards that left the session: no further step within the learn-ahead window. */
    var doneCount = 0; private set

    // Cards still in learning whose next step falls within the learn-ahead window. Drawn by due
    // time once due.
    private val learning = mutableListOf<WordCard>()

    private val introduced = mutableSetOf<String>()             // ids the user has seen
    private val missedIds = mutableListOf<String>()             // rated Again
    private val learnedIds = mutableListOf<String>()            // new words rated for the first time
    private val latest = mutableMapOf<String, WordCard>()       // id → card with new FSRS state

    val missed: List<WordCard> get() = missedIds.mapNotNull { latest[it] }
    val learned: List<WordCard> get() = learnedIds.mapNotNull { latest[it] }
    val isFinished: Boolean get() = current == null

    /** What kind of thing the current turn asks the user to do. */
    val prompt: Prompt?
        get() {
            val c = current ?: return null
            return when (c.fsrs.state) {
                CardState.New -> if (c.id in introduced) Prompt.ChooseMeaning else Prompt.Intro
                CardState.Learning -> Prompt.ChooseWord
                CardState.Review, CardState.Relearning -> Prompt.Recall
            }
        }

    // ── introduce ────────────────────────────────────────────────────────
    /** The user saw a new word ([Prompt.Intro]): put it back a couple of cards later, where it
     *  is asked as [Prompt.ChooseMeaning]. */
    fun introduce(now: Instant) {
        val id = current?.takeIf { it.isNew }?.id ?: return
        introduced.add(id)
        // Index min(2, size) puts the card after two others. With five cards left it becomes the
        // third; with zero or one left it goes to the end.
        queue.add(minOf(INTRO_GAP, queue.size), current!!)  // insert near the front
        current = null
        pickNext(now, id)
    }

    // ── rate ─────────────────────────────────────────────────────────────
    /**
     * Grade the current card; returns the pending review + updated card for the caller to
     * persist, or null when the session is finished.
     *
     * A card still in learning and due within [LEARN_AHEAD_SECONDS] comes back later in this
     * session; any other card counts as done.
     */
    fun rate(
        rating: Rating,
        now: Instant,
        durationMs: Int,
        fsrs: Fsrs = Fsrs(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<PendingReview, PendingCard>? {
        val c = current ?: return null
        // learnedIds keeps each new word once, in the order first rated.
        if (c.isNew) { newWordsCount++; if (c.id !in learnedIds) learnedIds.add(c.id) }
        // A word rated Again several times is listed once in missed.
        if (rating == Rating.Again && c.id !in missedIds) missedIds.add(c.id)

        val newFsrs = fsrs.next(c.fsrs, now, rating)
        val newCard = c.copy(fsrs = newFsrs)
        // missed and learned read their cards from here, so they show the latest state after
        // repeat ratings.
        latest[c.id] = newCard
        reviewedCount++
        if (newFsrs.isLearning && !newFsrs.due.isAfter(
                now.plusSeconds(LEARN_AHEAD_SECONDS),
            )
        ) {
            learning.add(newCard)
        } else {
            // Either this was the final review, or the next step falls outside this session.
            doneCount++
        }
        current = null
        pickNext(now, c.id)
        val pending = PendingReview(
            userWordId = c.id,
            rating = rating,
            reviewedAt = now,
            localDate = LocalDay.of(now, zone),
            durationMs = durationMs.coerceIn(0, 3_600_000),
        )
        return pending to PendingCard(c.id, newFsrs)
    }

    private fun pickNext(now: Instant, justShown: String) {
        // Serve a learning card once it comes due; the stable sort keeps equal due times in order.
        if (learning.size > 1) learning.sortBy { it.fsrs.due }
        // Only the earliest-due learning card is checked. If it is not due yet, the queue goes
        // first.
        current = learning.firstOrNull()?.takeIf { !it.fsrs.due.isAfter(now) }?.let { learning.removeAt(0) }
            // …otherwise the next card in the queue.
            ?: queue.removeFirstOrNull()
            // …otherwise: nothing due yet. Prefer not to reshow the card just rated when we can
            // avoid it, but do so rather than end the session while learning cards remain.
            ?: if (learning.isNotEmpty()) run {
                // The list is sorted by due time, so this takes the earliest-due card other than
                // the one just rated. If that card is the only one left, it is shown again.
                val i = learning.indexOfFirst { it.id != justShown }
                learning.removeAt(if (i >= 0) i else 0)
            } else null
    }

    /**
     * The collections are copied, so changing the copy leaves this session as it was. The WordCard
     * objects themselves are shared.
     */
    fun copy() = ReviewSession(ArrayDeque(queue), total).also { s ->
        s.current = current
        s.learning.addAll(learning)
        s.introduced.addAll(introduced)
        s.missedIds.addAll(missedIds)
        s.learnedIds.addAll(learnedIds)
        s.latest.putAll(latest)
        s.reviewedCount = reviewedCount
        s.newWordsCount = newWordsCount
        s.doneCount = doneCount
    }

    /**
     * Ranges 0.0 to 1.0. For example, 3 done of 12 gives 0.25; an empty session counts as
     * complete.
     */
    val progress: Double get() = if (total == 0) 1.0 else doneCount.toDouble() / total

    companion object {
        const val QUICK_SIZE = 10
        const val GROUP_LIMIT = 20
        const val INTRO_GAP = 2
        /**
         * 1200 seconds is 20 minutes.
         */
        const val LEARN_AHEAD_SECONDS = 1200L
    }
}

package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.CardState
import com.lorvinor.wordmate.domain.FsrsCard
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.Rating
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Durable pending-review queue. A single mutex makes acknowledge and discard race-free against
 * concurrent reviews, and each rewrite goes to a sibling file that is renamed into place.
 */
class ReviewStore(private val file: File) {
    /**
     * In-memory state: cards and syncedCounts are keyed by user word id and by local day string
     * respectively.
     */
    data class Snapshot(
        val reviews: List<PendingReview> = emptyList(),
        val cards: Map<String, FsrsCard> = emptyMap(),
        val syncedCounts: Map<String, Int> = emptyMap(),
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()
    /**
     * Null until the first load; after that it is reused, so the file is read at most once per
     * instance.
     */
    private var snapshot: Snapshot? = null

    /**
     * Callers must hold lock, as every caller here does. A missing or undecodable file yields an
     * empty Stored rather than an error, and reviews whose rating code Rating.of does not accept
     * are dropped.
     */
    private suspend fun load(): Snapshot {
        snapshot?.let { return it }
        return withContext(Dispatchers.IO) {
            val stored = runCatching {
                json.decodeFromString<Stored>(file.readText())
            }.getOrElse { Stored() }
            Snapshot(
                reviews = stored.reviews.mapNotNull { it.toDomain() },
                cards = stored.cards.mapValues { it.value.toDomain() },
                syncedCounts = stored.syncedCounts,
            )
        }.also { snapshot = it }
    }

    suspend fun pending(): Snapshot = lock.withLock { load() }

    /**
     * Appends the review and maps userWordId to the new card, replacing any earlier card for that
     * word.
     */
    suspend fun enqueue(review: PendingReview, userWordId: String, card: FsrsCard) {
        lock.withLock {
            val snap = load()
            save(
                snap.copy(
                    reviews = snap.reviews + review,
                    cards = snap.cards + (userWordId to card),
                ),
            )
        }
    }

    /** Records the synced review count for one local day and prunes the entries of earlier days. */
    suspend fun setSyncedCount(count: Int, day: String) {
        lock.withLock {
            val snap = load()
            // Days are compared as strings, which is chronological only for a fixed-width,
            // year-first format such as ISO yyyy-MM-dd. For example, {d1: 3, d2: 5} with day d2
            // and count 7 becomes {d2: 7}.
            save(snap.copy(syncedCounts = snap.syncedCounts.filterKeys { it >= day } + (day to count)))
        }
    }

    /** Removes the given reviews and every card still equal to what was sent. Newer local state for the same word is kept. */
    suspend fun acknowledge(reviewIds: Set<String>, sentCards: Map<String, FsrsCard>) {
        lock.withLock {
            val snap = load()
            val counts = snap.syncedCounts.toMutableMap()
            // Each acknowledged id still in the queue adds one to its day's count. An id already
            // removed adds nothing, so a repeated acknowledge does not count twice; for example,
            // two reviews on a day with count 4 make it 6.
            snap.reviews
                .filter { it.id in reviewIds }
                .forEach { counts[it.localDate] = (counts[it.localDate] ?: 0) + 1 }
            save(
                Snapshot(
                    reviews = snap.reviews.filterNot { it.id in reviewIds },
                    cards = snap.cards.filterNot { sentCards[it.key] == it.value },
                    syncedCounts = counts,
                ),
            )
        }
    }

    /** Keeps only the words in [ownCardIds]: the reviews and saved state of any other word vanish together. */
    suspend fun discard(ownCardIds: Set<String>) {
        lock.withLock {
            val snap = load()
            val result = snap.copy(
                reviews = snap.reviews.filter { it.userWordId in ownCardIds },
                cards = snap.cards.filterKeys { it in ownCardIds },
            )
            // The write is skipped when the filters removed nothing.
            if (result != snap) save(result)
        }
    }

    private suspend fun save(s: Snapshot) {
        // The cache is updated before the write, so it holds the new state even if the disk write
        // throws.
        snapshot = s
        val stored = Stored(
            reviews = s.reviews.map {
                StoredReview(it.id, it.userWordId, it.rating.value, it.reviewedAt.toString(), it.localDate, it.durationMs)
            },
            cards = s.cards.mapValues { (_, v) -> v.toStored() },
            syncedCounts = s.syncedCounts,
        )
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            // The temp file sits in the same directory, and the target is replaced by rename
            // rather than written in place.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(Stored.serializer(), stored))
            tmp.renameTo(file)
        }
    }

    /**
     * Defaults let JSON with missing fields decode as empty collections.
     */
    @Serializable
    private data class Stored(
        val reviews: List<StoredReview> = emptyList(),
        val cards: Map<String, StoredCard> = emptyMap(),
        val syncedCounts: Map<String, Int> = emptyMap(),
    )

    @Serializable
    private data class StoredReview(
        val id: String,
        val userWordId: String,
        val rating: Int,
        val reviewedAt: String,
        val localDate: String,
        val durationMs: Int,
    )

    @Serializable
    private data class StoredCard(
        val state: Int,
        val due: String,
        val stability: Double,
        val difficulty: Double,
        val reps: Int,
        val lapses: Int,
        val lastReview: String?,
        val scheduledDays: Int,
        val learningSteps: Int = 0,
    )

    /**
     * Returns null for an unrecognised rating code, which load's mapNotNull then drops.
     */
    private fun StoredReview.toDomain(): PendingReview? =
        Rating.of(rating)?.let { PendingReview(id, userWordId, it, Instant.parse(reviewedAt), localDate, durationMs) }

    private fun StoredCard.toDomain(): FsrsCard = FsrsCard(
        state = CardState.of(state),
        due = Instant.parse(due),
        stability = stability,
        difficulty = difficulty,
        reps = reps,
        lapses = lapses,
        lastReview = lastReview?.let(Instant::parse),
        scheduledDays = scheduledDays,
        learningSteps = learningSteps,
    )

    /**
     * Instants are stored as ISO-8601 text via toString and read back with Instant.parse.
     */
    private fun FsrsCard.toStored(): StoredCard = StoredCard(
        state = state.value,
        due = due.toString(),
        stability = stability,
        difficulty = difficulty,
        reps = reps,
        lapses = lapses,
        lastReview = lastReview?.toString(),
        scheduledDays = scheduledDays,
        learningSteps = learningSteps,
    )
}

/*
 * Tests ReviewStore, a file-backed queue that holds pending reviews, the latest card state for
 * each word, and synced counts for each day. Writes go through one instance and are read back
 * through a fresh ReviewStore on the same file. The tests follow the upload cycle: enqueue, take
 * pending() as the batch being sent, then acknowledge the sent ids together with the card states
 * that went out. A separate test checks how SyncPayload.build turns queued reviews and cards into
 * the JSON arrays sent to the server.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.CardState
import com.lorvinor.wordmate.domain.FsrsCard
import com.lorvinor.wordmate.domain.PendingCard
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.domain.SyncPayload
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ReviewStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Builds a Good-rated review at 08:00 UTC on the given day, so the same id, word and day
     * always give equal values for assertEquals.
     */
    private fun review(id: String, word: String, day: String) =
        PendingReview(id, word, Rating.Good, Instant.parse("${day}T08:00:00Z"), day, 1200)
    private val sentState = FsrsCard(CardState.Learning, Instant.parse("2026-03-10T08:10:00Z"), 2.3065, 2.1181, 1, 0, Instant.parse("2026-03-10T08:00:00Z"))
    /**
     * The same card one review later. It differs from sentState in reps and learningSteps, so
     * acknowledge can tell that a card changed after it was sent.
     */
    private val newerState = sentState.copy(reps = 2, learningSteps = 1)

    @Test
    fun queueSurvivesARestartAndAcknowledgeKeepsNewerLocalState() = runBlocking<Unit> {
        val file = File(tmp.root, "review-queue/u1.json")
        val store = ReviewStore(file)
        store.enqueue(review("r1", "w1", "2026-03-10"), "w1", sentState)
        store.enqueue(review("r2", "w2", "2026-03-10"), "w2", sentState)
        // The batch as it would be uploaded: r1 and r2, with both words mapped to sentState.
        val sent = store.pending()
        // Reviewed again while the upload was in flight.
        store.enqueue(review("r3", "w1", "2026-03-11"), "w1", newerState)
        // Acknowledging with the sent card map removes r1, r2 and the w2 card. The w1 card stays
        // because its stored state, newerState, no longer equals the one that was sent. Repeating
        // the call for r1 must count nothing more, so the count for 2026-03-10 ends at 2, not 3.
        store.acknowledge(setOf("r1", "r2"), sent.cards)
        store.acknowledge(setOf("r1"), sent.cards)
        // A new store on the same file shows that the queue was written to disk and was not only
        // held in memory.
        val reread = ReviewStore(file).pending()
        assertEquals(listOf(review("r3", "w1", "2026-03-11")), reread.reviews)
        assertEquals(mapOf("w1" to newerState), reread.cards)
        assertEquals(mapOf("2026-03-10" to 2), reread.syncedCounts)
    }

    @Test
    fun discardKeepsOwnWordsAndSyncedCountsDropEarlierDays() = runBlocking<Unit> {
        val file = File(tmp.root, "u2.json")
        val store = ReviewStore(file)
        store.enqueue(review("r1", "w1", "2026-03-10"), "w1", sentState)
        store.enqueue(review("r2", "other", "2026-03-10"), "other", sentState)
        // discard keeps only the entries for the words it is given: r2 and the "other" card go,
        // while r1 and w1 remain.
        store.discard(setOf("w1"))
        store.setSyncedCount(4, "2026-03-10")
        // Setting a count for a later day drops the earlier day's entry, so only 2026-03-11 with 6
        // survives.
        store.setSyncedCount(6, "2026-03-11")
        val reread = ReviewStore(file).pending()
        assertEquals(listOf("r1"), reread.reviews.map { it.id })
        assertEquals(setOf("w1"), reread.cards.keys)
        assertEquals(mapOf("2026-03-11" to 6), reread.syncedCounts)
    }

    @Test
    fun unreadableFileStartsAnEmptyQueue() = runBlocking<Unit> {
        // A file holding invalid JSON gives an empty Snapshot instead of an exception.
        val file = tmp.newFile("bad.json").apply { writeText("{not json") }
        assertEquals(ReviewStore.Snapshot(), ReviewStore(file).pending())
    }

    @Test
    fun syncPayloadSendsNumbersAndAnExplicitNullLastReview() {
        // Rating.Easy must reach the server as the number 4. The second card is a new one that has
        // never been reviewed.
        val payload = SyncPayload.build(
            listOf(review("r1", "w1", "2026-03-10").copy(rating = Rating.Easy)),
            listOf(PendingCard("w1", sentState), PendingCard("w2", FsrsCard.new(Instant.parse("2026-03-10T08:00:00Z")))),
        )
        val r = payload["p_reviews"]!!.jsonArray.single().jsonObject
        assertEquals(4, r["rating"]!!.jsonPrimitive.int)
        assertEquals("w1", r["user_word_id"]!!.jsonPrimitive.content)
        assertEquals("2026-03-10T08:00:00Z", r["reviewed_at"]!!.jsonPrimitive.content)
        assertEquals("2026-03-10", r["local_date"]!!.jsonPrimitive.content)
        // This destructuring relies on p_cards keeping the order in which the cards were passed
        // in.
        val (learning, fresh) = payload["p_cards"]!!.jsonArray.map { it.jsonObject }
        assertEquals(1, learning["fsrs_state"]!!.jsonPrimitive.int)
        assertEquals("2026-03-10T08:00:00Z", learning["last_review"]!!.jsonPrimitive.content)
        // A card with no last review sends last_review as an explicit JSON null, not as a missing
        // key.
        assertEquals(JsonNull, fresh["last_review"])
        // With no cards, p_cards is still present as an empty array.
        assertEquals(JsonArray(emptyList()), SyncPayload.build(emptyList(), emptyList())["p_cards"])
    }
}

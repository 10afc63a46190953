/*
 * Turns pending reviews and card updates into one JSON object with two arrays, "p_reviews" then
 * "p_cards", with one element per list item in list order. Instants are written as their
 * toString() text, and rating and card state are written through their value property rather than
 * the objects themselves.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object SyncPayload {
    fun build(reviews: List<PendingReview>, cards: List<PendingCard>): JsonObject = buildJsonObject {
        // An empty reviews list still produces the key, holding an empty array; the same holds for
        // cards.
        putJsonArray("p_reviews") {
            reviews.forEach { r ->
                add(buildJsonObject {
                    put("id", r.id)
                    put("user_word_id", r.userWordId)
                    put("rating", r.rating.value)
                    put("reviewed_at", r.reviewedAt.toString())
                    put("local_date", r.localDate)
                    put("duration_ms", r.durationMs)
                })
            }
        }
        putJsonArray("p_cards") {
            cards.forEach { c ->
                add(buildJsonObject {
                    put("user_word_id", c.userWordId)
                    // The nested card's fields are flattened so they sit beside user_word_id in
                    // one object.
                    put("fsrs_state", c.card.state.value)
                    put("due", c.card.due.toString())
                    put("stability", c.card.stability)
                    put("difficulty", c.card.difficulty)
                    put("reps", c.card.reps)
                    put("lapses", c.card.lapses)
                    put("learning_steps", c.card.learningSteps)
                    // Wrapping the nullable string in JsonPrimitive writes JSON null when the card
                    // has no last review.
                    put("last_review", JsonPrimitive(c.card.lastReview?.toString()))
                })
            }
        }
    }
}

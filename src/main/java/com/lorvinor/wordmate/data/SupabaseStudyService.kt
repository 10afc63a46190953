/*
 * Reads a user's daily review count from the daily_activity table and posts pending reviews and
 * cards to the sync_reviews remote procedure through the Supabase Postgrest client. Both calls run
 * inside mapErrors and share only the injected client.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.PendingCard
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.StudyService
import com.lorvinor.wordmate.domain.SyncPayload
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import javax.inject.Inject

/**
 * Live [StudyService] backed by Supabase.
 */
class SupabaseStudyService @Inject constructor(
    private val client: SupabaseClient,
) : StudyService {

    /**
     * A date with no matching row yields 0 rather than failing, and only the first row is read if
     * several match.
     */
    override suspend fun reviewsCount(localDate: String): Int = mapErrors {
        client.postgrest["daily_activity"]
            .select(Columns.list("reviews_count")) {
                filter {
                    eq("user_id", client.ownUserId())
                    eq("local_date", localDate)
                }
            }
            .decodeList<CountRow>()
            .firstOrNull()?.reviewsCount ?: 0
    }

    override suspend fun sync(reviews: List<PendingReview>, cards: List<PendingCard>): Set<String> =
        mapErrors {
            val result = client.postgrest.rpc("sync_reviews", SyncPayload.build(reviews, cards))
            // The response is parsed as a JSON object; a missing accepted array gives an empty
            // set, and duplicate ids collapse into one.
            val root = json.parseToJsonElement(result.data).jsonObject
            root["accepted"]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
        }

    /**
     * Decoding requires reviews_count to be present as an integer in each returned row.
     */
    @Serializable
    private data class CountRow(
        @SerialName("reviews_count") val reviewsCount: Int,
    )
}

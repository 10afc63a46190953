/*
 * Serves the inbox domain from a Supabase backend: pending shared words come from one PostgREST
 * select that embeds the sender's display name, the term with its glosses, and its voice clips,
 * while every write and every quiz operation calls a named database function with p_-prefixed JSON
 * arguments. Every call runs inside mapErrors. Most function results are decoded straight into
 * domain types, but sendWord and sendQuiz read a single field from the returned JSON object.
 * changes() merges change streams from three tables into one Unit flow.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.InboxService
import com.lorvinor.wordmate.domain.Quiz
import com.lorvinor.wordmate.domain.QuizDraft
import com.lorvinor.wordmate.domain.QuizList
import com.lorvinor.wordmate.domain.QuizOutcome
import com.lorvinor.wordmate.domain.QuizReport
import com.lorvinor.wordmate.domain.SharedWord
import com.lorvinor.wordmate.domain.SharedWordRow
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import javax.inject.Inject

class SupabaseInboxService @Inject constructor(
    private val client: SupabaseClient,
) : InboxService {

    override suspend fun fetchSharedWords(me: String, explainLang: String): List<SharedWord> =
        mapErrors {
            client.postgrest["pair_shares"]
                .select(Columns.raw("id, from_user, message, created_at, from:profiles!pair_shares_from_user_fkey(display_name), term:terms(id, lang, text, pos, pronunciation, glosses(explain_lang, meanings, examples)), voices:voice_clips(id, pair_id, duration_ms)")) {
                    // Only shares addressed to me that are still pending are returned, with the
                    // newest first.
                    filter {
                        eq("to_user", me)
                        eq("status", "pending")
                    }
                    order("created_at", Order.DESCENDING)
                }
                .decodeList<SharedWordRow>()
                .map { it.item(explainLang) }
        }

    override suspend fun respond(shareId: String, accept: Boolean) = mapErrors {
        client.postgrest.rpc(
            "respond_share",
            buildJsonObject {
                put("p_share_id", shareId)
                put("p_accept", accept)
            },
        )
        // The function's response is discarded, and Unit makes Unit the lambda's result type.
        Unit
    }

    override suspend fun sendWord(pairId: String, termId: String, message: String?): String =
        mapErrors {
            // The response must be a JSON object with an id key. If id is absent, the !! throws
            // inside mapErrors.
            client.postgrest.rpc(
                "send_word",
                buildJsonObject {
                    put("p_pair_id", pairId)
                    put("p_term_id", termId)
                    // A null message is sent as JSON null.
                    put("p_message", message)
                },
            )
                .decodeAs<JsonObject>()["id"]!!.jsonPrimitive.content
        }

    /**
     * The merged flow emits once for each emission of any of the three table streams, with no
     * deduplication.
     */
    override fun changes(): Flow<Unit> = merge(
        client.tableChanges("pair_shares"),
        client.tableChanges("challenges"),
        client.tableChanges("voice_clips"),
    )

    override suspend fun listQuizzes(): QuizList = mapErrors {
        client.postgrest.rpc("list_challenges").decodeAs()
    }

    override suspend fun openQuiz(id: String): Quiz = mapErrors {
        client.postgrest.rpc("get_challenge", buildJsonObject { put("p_challenge_id", id) })
            .decodeAs()
    }

    override suspend fun submitQuiz(id: String, answers: List<Int>): QuizOutcome = mapErrors {
        client.postgrest.rpc(
            "submit_challenge",
            buildJsonObject {
                put("p_challenge_id", id)
                // Answers keep their list order as a JSON number array, so listOf(2, 0, 1) is sent
                // as [2,0,1].
                put("p_answers", JsonArray(answers.map(::JsonPrimitive)))
            },
        )
            .decodeAs()
    }

    override suspend fun draftQuiz(pairId: String): QuizDraft = mapErrors {
        client.postgrest.rpc("draft_challenge", buildJsonObject { put("p_pair_id", pairId) })
            .decodeAs()
    }

    override suspend fun rerollQuiz(id: String): QuizDraft = mapErrors {
        client.postgrest.rpc("reroll_challenge", buildJsonObject { put("p_challenge_id", id) })
            .decodeAs()
    }

    override suspend fun removeQuizQuestion(id: String, index: Int): QuizDraft = mapErrors {
        client.postgrest.rpc(
            "remove_challenge_question",
            buildJsonObject {
                put("p_challenge_id", id)
                put("p_index", index)
            },
        )
            .decodeAs()
    }

    override suspend fun sendQuiz(id: String): Int = mapErrors {
        val result = client.postgrest.rpc(
            "send_challenge",
            buildJsonObject { put("p_challenge_id", id) },
        )
        // The raw response text is parsed by hand, so {"question_count":5} returns 5. A missing
        // key throws from the !!, and a non-integer value makes toInt throw.
        json.parseToJsonElement(result.data).jsonObject["question_count"]!!.jsonPrimitive.content.toInt()
    }

    override suspend fun discardQuiz(id: String) = mapErrors {
        client.postgrest.rpc("discard_challenge", buildJsonObject { put("p_challenge_id", id) })
        Unit
    }

    override suspend fun quizReport(id: String): QuizReport = mapErrors {
        client.postgrest.rpc(
            "get_challenge_result",
            buildJsonObject { put("p_challenge_id", id) },
        )
            .decodeAs()
    }
}

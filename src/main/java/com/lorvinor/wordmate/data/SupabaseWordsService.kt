/*
 * Implements WordsService on top of a Supabase client. Reads of languages, cards and topics are
 * PostgREST selects decoded straight into domain types. Writes use table insert, update or delete,
 * or the named RPCs, and enrichment posts to an edge function and decodes its text reply. Every
 * method runs its call inside mapErrors. The class keeps no state besides the client.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.Enrichment
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Topic
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.WordCardRow
import com.lorvinor.wordmate.domain.WordsService

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.ktor.client.statement.bodyAsText

import javax.inject.Inject

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// WordsService backed by Supabase: PostgREST tables, RPCs and the enrich-term edge function.
class SupabaseWordsService @Inject constructor(
    private val client: SupabaseClient,
) : WordsService {

    override suspend fun fetchLearningLanguages(): List<LearningLanguage> = mapErrors {
        client.postgrest["user_languages"]
            .select(Columns.raw("lang,level,is_active,placed_at")) {
                // Only the signed-in user's rows are returned; the id comes from
                // client.ownUserId() on each call.
                filter { eq("user_id", client.ownUserId()) }
                // Oldest first.
                order("created_at", Order.ASCENDING)
            }
            .decodeList<LearningLanguage>()
    }

    override suspend fun setLearningLanguage(lang: String, level: LearningLevel?) {
        mapErrors {
            client.postgrest.rpc(
                "set_learning_language",
                buildJsonObject {
                    put("p_lang", lang)
                    // A null level is sent as JSON null, because put with a nullable String writes
                    // JsonNull; otherwise the level's wire value is sent.
                    put("p_level", level?.wire)
                },
            )
        }
    }

    /**
     * explainLang is not part of the query: all glosses of each term are fetched, and choosing
     * among them is left to WordCardRow.card.
     */
    override suspend fun fetchCards(explainLang: String): List<WordCard> = mapErrors {
        // Embedded FK resolution: user_words -> terms -> glosses, all via PostgREST.
        client.postgrest["user_words"]
            .select(
                Columns.raw(
                    "id, note, created_at, shared_by, fsrs_state, due, stability, difficulty, " +
                        "reps, lapses, last_review, learning_steps, " +
                        "term:terms(id, lang, text, pos, pronunciation, freq_rank, " +
                        "glosses(explain_lang, meanings, examples)" +
                        ")"
                )
            ) {
                // Same per-user scoping as fetchLearningLanguages.
                filter { eq("user_id", client.ownUserId()) }
                // Newest first, unlike the language list, which is oldest first.
                order("created_at", Order.DESCENDING)
            }
            .decodeList<WordCardRow>()
            .map { it.card(explainLang) }
    }

    override suspend fun fetchTopics(lang: String): List<Topic> = mapErrors {
        // topic_terms(count) embeds the number of terms per topic.
        client.postgrest["topics"]
            .select(Columns.raw("id, lang, slug, emoji, title, topic_terms(count)")) {
                // Topics are shared per language, so there is no user filter here.
                filter { eq("lang", lang) }
                order("sort", Order.ASCENDING)
            }
            .decodeList<Topic>()
    }

    override suspend fun enrich(text: String, lang: String, explainLang: String): Enrichment =
        mapErrors {
            // POSTs the JSON body to the enrich-term edge function in the default region.
            val fn = client.functions
            val body = buildJsonObject {
                put("text", text)
                put("lang", lang)
                put("explain_lang", explainLang)
            }
            val response = fn.invoke(function = "enrich-term", body = body)
            // The response body is read as raw text and decoded with the class's json instance
            // rather than a typed body call.
            json.decodeFromString<Enrichment>(response.bodyAsText())
        }

    override suspend fun addWord(termId: String, note: String?) {
        mapErrors {
            client.postgrest["user_words"].insert(
                buildJsonObject {
                    put("term_id", termId)
                    // A null note is stored as JSON null, not left out.
                    put("note", note)
                    // Every word added through this method is tagged with source "self".
                    put("source", "self")
                }
            )
        }
    }

    /**
     * Returns the integer the add_topic_words RPC yields, with limit passed through unchanged as
     * p_limit.
     */
    override suspend fun addTopicWords(topicId: String, limit: Int): Int = mapErrors {
        client.postgrest.rpc(
            "add_topic_words",
            buildJsonObject {
                put("p_topic_id", topicId)
                put("p_limit", limit)
            },
        ).decodeAs<Int>()
    }

    override suspend fun deleteWord(id: String) {
        mapErrors {
            client.postgrest["user_words"].delete {
                // Rows are matched on id alone; no user_id filter is added here, unlike the reads.
                filter { eq("id", id) }
            }
        }
    }

    override suspend fun updateNote(id: String, note: String?) {
        mapErrors {
            client.postgrest["user_words"].update(
                buildJsonObject { put("note", note) }
            ) {
                // Only the note column changes; passing null clears it.
                filter { eq("id", id) }
            }
        }
    }
}

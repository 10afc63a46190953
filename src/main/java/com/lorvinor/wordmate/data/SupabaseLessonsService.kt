/*
 * Backs the lesson features with remote database calls and keeps no state between them. Five
 * methods call named server functions through rpc, passing a JSON object whose keys are the server
 * parameter names, and decode either a list of rows or a single integer. words instead queries the
 * terms table directly and rebuilds the result in the caller's order.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.EmbeddedTerm
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.LessonWord
import com.lorvinor.wordmate.domain.LessonsService
import com.lorvinor.wordmate.domain.VocabQuestion
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import javax.inject.Inject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * PostgREST adapter for the lesson path + placement test ([LessonsService]). Every call runs
 * through `mapErrors`. Word hydration reads `terms` with their embedded `glosses` as [EmbeddedTerm].
 */
class SupabaseLessonsService @Inject constructor(
    private val client: SupabaseClient,
) : LessonsService {

    override suspend fun lessonPath(level: LearningLevel): List<Lesson> = mapErrors {
        client.postgrest.rpc(
            "lesson_path",
            buildJsonObject { put("p_level", level.wire) },
        ).decodeList<Lesson>()
    }

    override suspend fun startLesson(id: String): Int = mapErrors {
        client.postgrest.rpc(
            "start_lesson",
            buildJsonObject { put("p_lesson_id", id) },
        ).decodeAs<Int>()
    }

    override suspend fun words(
        termIds: List<String>,
        explainLang: String,
    ): List<LessonWord> = mapErrors {
        val response = client.postgrest["terms"].select(
            columns = Columns.raw(
                "id, lang, text, pos, pronunciation, freq_rank, " +
                    "glosses(explain_lang, meanings, examples)",
            ),
        ) {
            filter {
                isIn("id", termIds)
                // In PostgREST a filter on an embedded column narrows only the embedded gloss
                // rows, so a term with no gloss in explainLang is still returned, just with an
                // empty glosses list.
                eq("glosses.explain_lang", explainLang)
            }
        }
        // Indexing by id lets the next step follow termIds rather than the server's row order; a
        // repeated requested id, as in [b, a, b], yields b's word twice.
        val byId = response.decodeList<EmbeddedTerm>().associateBy { it.id }
        // Keep the requested order; ids with no matching term are dropped.
        termIds.mapNotNull { byId[it]?.lessonWord(explainLang) }
    }

    override suspend fun quiz(ranks: IntRange, count: Int): List<VocabQuestion> = mapErrors {
        client.postgrest.rpc(
            "vocab_quiz",
            buildJsonObject {
                // Only the range endpoints are sent: 100..500 sends 100 and 500, any step is
                // ignored, and a reversed range such as 5..1 is sent unchanged.
                put("p_rank_from", ranks.first)
                put("p_rank_to", ranks.last)
                put("p_count", count)
            },
        ).decodeList<VocabQuestion>()
    }

    override suspend fun markKnown(seq: Int): Int = mapErrors {
        client.postgrest.rpc(
            "mark_known_through",
            buildJsonObject { put("p_seq", seq) },
        ).decodeAs<Int>()
    }

    override suspend fun applyPlacement(knownThroughRank: Int): Int = mapErrors {
        client.postgrest.rpc(
            "apply_placement",
            buildJsonObject { put("p_known_rank", knownThroughRank) },
        ).decodeAs<Int>()
    }
}

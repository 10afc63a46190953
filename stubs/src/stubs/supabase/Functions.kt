// Part of the stand-in for the app's Supabase backend: the Edge Functions (/functions/v1).
// enrich-term is a plain stand-in for a dictionary/translation service: it only looks words up in
// the seed catalog. delete-account removes the caller's account and data.
package stubs.supabase

import kotlinx.serialization.json.JsonObject
import java.text.Normalizer

class Functions(private val server: StubServer) {
    fun invoke(name: String, uid: String?, body: JsonObject): JsonObject {
        val caller = uid ?: throw functionError(401, "not_authenticated", "Sign in first")
        return when (name) {
            "enrich-term" -> server.store.tx { enrich(body) }
            "delete-account" -> deleteAccount(caller)
            else -> throw functionError(404, "not_found", "Requested function was not found")
        }
    }

    /**
     * The catalog term whose text matches (ignoring case and accents), or one whose meaning in
     * explain_lang matches (then `translated_from` is the input), with its gloss in explain_lang.
     */
    private fun Store.enrich(body: JsonObject): JsonObject {
        val text = body.text("text")?.trim().orEmpty()
        val lang = body.text("lang")
        val explain = body.text("explain_lang") ?: "en"
        if (text.isEmpty() || lang == null) throw functionError(400, "invalid_request", "text and lang are required")
        val terms = where("terms") { it["lang"] == lang }
        val exact = terms.firstOrNull { fold(it["text"] as String) == fold(text) }
        val term = exact ?: terms.firstOrNull { term -> meanings(term["id"], explain).orEmpty().any { fold(it) == fold(text) } }
            ?: throw functionError(422, "not_a_word", "\"$text\" is not a known $lang word")
        val gloss = gloss(term["id"], explain)
            ?: throw functionError(502, "enrichment_failed", "No $explain explanation for \"${term["text"]}\"")
        return obj(
            "term" to COLUMNS.getValue("terms").filter { it != "created_at" }.associateWith { term[it] },
            "gloss" to mapOf("meanings" to gloss["meanings"], "examples" to gloss["examples"]),
            "cached" to true,
            "translated_from" to if (exact == null) text else null,
        )
    }

    /** Deletes the caller's profile and everything they own, ends their pairs and their sessions. */
    private fun deleteAccount(uid: String): JsonObject {
        server.store.tx {
            activePairs(uid).forEach { update("pairs", it, "status" to "ended", "ended_at" to now()) }
            deleteClips { it["from_user"] == uid || it["to_user"] == uid }
            delete("challenges") { it["from_user"] == uid || it["to_user"] == uid }
            delete("pair_shares") { it["from_user"] == uid || it["to_user"] == uid }
            delete("pair_settings") { it["user_id"] == uid }
            delete("invites") { it["inviter"] == uid }
            for (table in listOf("user_languages", "user_words", "review_logs", "daily_activity", "devices", "lesson_progress")) {
                delete(table) { it["user_id"] == uid }
            }
            delete("profiles") { it["id"] == uid }
        }
        server.auth.deleteUser(uid)
        return obj("deleted" to true)
    }

    private fun functionError(status: Int, code: String, message: String) = ApiError(status, obj("code" to code, "message" to message))

    private companion object {
        /** Lower case without accents (đ as d), as the app compares words. */
        fun fold(text: String): String =
            Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").replace('đ', 'd')
    }
}

// Part of the stand-in for the app's Supabase backend: the in-memory tables (the public schema the
// data layer reads and writes), the seed catalog and the row-visibility rules that stand in for
// Postgres row-level security.
package stubs.supabase

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID

typealias Row = MutableMap<String, Any?>

/** A row change, for Realtime: INSERT has [record], DELETE [old], UPDATE both. */
class Change(val table: String, val type: String, val record: Row?, val old: Row?)

/** A foreign key `table.column -> target.id`, named as Postgres names it. */
class ForeignKey(val name: String, val table: String, val column: String, val target: String)

/** Columns of every table, in select-`*` order. */
val COLUMNS: Map<String, List<String>> = mapOf(
    "profiles" to "id display_name native_lang ui_lang timezone daily_goal reminder_time freezes_left onboarded_at voice_consent_at created_at",
    "user_languages" to "user_id lang level is_active placed_at created_at",
    "terms" to "id lang text pos pronunciation freq_rank created_at",
    "glosses" to "id term_id explain_lang meanings examples",
    "topics" to "id lang slug emoji title sort",
    "topic_terms" to "topic_id term_id position",
    "lessons" to "id lang level seq unit lesson min_rank max_rank term_ids",
    "lesson_progress" to "user_id lesson_id known_at",
    "user_words" to "id user_id term_id note source shared_by fsrs_state due stability difficulty reps lapses learning_steps last_review created_at",
    "review_logs" to "id user_id user_word_id rating reviewed_at local_date duration_ms",
    "daily_activity" to "user_id local_date reviews_count goal_met status",
    "devices" to "id user_id platform token locale updated_at",
    "invites" to "code inviter type created_at expires_at used_by used_at",
    "pairs" to "id user_a user_b type status streak_current streak_best created_at ended_at",
    "pair_settings" to "pair_id user_id share_level notify_level",
    "pair_shares" to "id pair_id from_user to_user term_id message status created_at responded_at",
    "challenges" to "id pair_id from_user to_user status questions rerolls answers score total created_at sent_at expires_at completed_at",
    "voice_clips" to "id pair_id from_user to_user term_id kind path duration_ms parent_id share_id message verdict reacted_at result_seen_at created_at",
).mapValues { it.value.split(" ") }

val FOREIGN_KEYS: List<ForeignKey> = listOf(
    "user_languages.user_id>profiles", "glosses.term_id>terms", "topic_terms.topic_id>topics", "topic_terms.term_id>terms",
    "lesson_progress.lesson_id>lessons", "user_words.user_id>profiles", "user_words.term_id>terms",
    "user_words.shared_by>profiles", "review_logs.user_word_id>user_words", "daily_activity.user_id>profiles",
    "invites.inviter>profiles", "pairs.user_a>profiles", "pairs.user_b>profiles", "pair_settings.pair_id>pairs",
    "pair_settings.user_id>profiles", "pair_shares.pair_id>pairs", "pair_shares.from_user>profiles",
    "pair_shares.to_user>profiles", "pair_shares.term_id>terms", "challenges.pair_id>pairs",
    "voice_clips.pair_id>pairs", "voice_clips.term_id>terms", "voice_clips.share_id>pair_shares",
    "voice_clips.parent_id>voice_clips",
).map {
    val (from, target) = it.split(">")
    val (table, column) = from.split(".")
    ForeignKey("${table}_${column}_fkey", table, column, target)
}

/** A stored object of the Storage stand-in. */
class StoredObject(val id: String, val owner: String, val bytes: ByteArray, val contentType: String)

class Store(seed: Seed) {
    private val lock = Any()
    /**
     * Rows are untyped maps with no unique, not-null or foreign-key constraints. Only the checks
     * coded in Rest and the RPCs refuse bad rows, where Postgres would enforce the schema itself.
     */
    private val tables: Map<String, MutableList<Row>> = COLUMNS.keys.associateWith { mutableListOf() }
    /** Storage objects by `bucket/name`. */
    val objects = mutableMapOf<String, StoredObject>()
    val languages: List<String> = seed.languages
    /** Called for every row change, inside the transaction that made it. */
    var onChange: (Change) -> Unit = {}

    init {
        seed.fill(this)
    }

    /** Runs [block] alone: every request's reads and writes form one transaction. */
    fun <T> tx(block: Store.() -> T): T = synchronized(lock) { block() }

    fun rows(table: String): MutableList<Row> = tables[table]
        ?: throw ApiError(404, pgError("PGRST205", "Could not find the table 'public.$table' in the schema cache"))

    fun where(table: String, predicate: (Row) -> Boolean): List<Row> = rows(table).filter(predicate)
    fun one(table: String, predicate: (Row) -> Boolean): Row? = rows(table).firstOrNull(predicate)
    fun byId(table: String, id: Any?): Row? = if (id == null) null else one(table) { it["id"] == id }

    fun insert(table: String, row: Row): Row {
        rows(table).add(row)
        onChange(Change(table, "INSERT", row, null))
        return row
    }

    fun update(table: String, row: Row, vararg changes: Pair<String, Any?>): Row {
        val old = row.toMutableMap()
        changes.forEach { row[it.first] = it.second }
        onChange(Change(table, "UPDATE", row, old))
        return row
    }

    fun delete(table: String, predicate: (Row) -> Boolean): List<Row> {
        val gone = rows(table).filter(predicate)
        rows(table).removeAll { row -> gone.any { it === row } }
        gone.forEach { onChange(Change(table, "DELETE", null, it)) }
        return gone
    }

    // ---- visibility (row-level security) ----

    /** Whether [uid] (null: not signed in) may see [row] of [table]; writes go through the same rule. */
    fun visible(table: String, row: Row, uid: String?): Boolean = when (table) {
        "terms", "glosses", "topics", "topic_terms", "lessons" -> true
        else -> uid != null && when (table) {
            "profiles" -> row["id"] == uid || row["id"] in partners(uid)
            "user_languages", "daily_activity" -> row["user_id"] == uid || row["user_id"] in partners(uid)
            "pairs" -> row["user_a"] == uid || row["user_b"] == uid
            "pair_settings" -> byId("pairs", row["pair_id"])?.let { visible("pairs", it, uid) } == true
            "pair_shares", "challenges", "voice_clips" -> row["from_user"] == uid || row["to_user"] == uid
            "invites" -> row["inviter"] == uid
            else -> row["user_id"] == uid
        }
    }

    // ---- shared lookups ----

    fun profile(uid: String): Row = byId("profiles", uid) ?: throw ApiError(400, pgError("P0001", "not_authenticated"))
    fun displayName(uid: Any?): String = byId("profiles", uid)?.get("display_name") as? String ?: ""

    fun activePairs(uid: String): List<Row> =
        where("pairs") { it["status"] == "active" && (it["user_a"] == uid || it["user_b"] == uid) }

    fun partnerIn(pair: Row, uid: String): String = (if (pair["user_a"] == uid) pair["user_b"] else pair["user_a"]) as String
    fun partners(uid: String): Set<String> = activePairs(uid).map { partnerIn(it, uid) }.toSet()

    /** The caller's active pair [pairId], or the `pair_not_found` error. */
    fun memberPair(pairId: String?, uid: String): Row =
        activePairs(uid).firstOrNull { it["id"] == pairId } ?: fail("pair_not_found")

    fun activeLanguage(uid: String): Row? = one("user_languages") { it["user_id"] == uid && it["is_active"] == true }

    /** The language a user reads explanations in: the native language, else English. */
    fun explainLang(uid: String): String = profile(uid)["native_lang"] as? String ?: "en"

    fun zone(uid: String): ZoneId = runCatching { ZoneId.of(profile(uid)["timezone"] as String) }.getOrDefault(ZoneOffset.UTC)
    fun today(uid: String): LocalDate = LocalDate.now(zone(uid))

    fun gloss(termId: Any?, explainLang: String): Row? =
        one("glosses") { it["term_id"] == termId && it["explain_lang"] == explainLang }

    fun meanings(termId: Any?, explainLang: String): List<String>? =
        (gloss(termId, explainLang)?.get("meanings") as? List<*>)?.map { it.toString() }

    fun firstMeaning(termId: Any?, explainLang: String): String? = meanings(termId, explainLang)?.firstOrNull()

    fun userWord(uid: String, termId: Any?): Row? = one("user_words") { it["user_id"] == uid && it["term_id"] == termId }

    /** A new card for [termId] in [uid]'s deck, with the table's column defaults. */
    fun newUserWord(uid: String, termId: String, source: String, sharedBy: String? = null): Row {
        val at = now()
        return mutableMapOf(
            "id" to uuid(), "user_id" to uid, "term_id" to termId, "note" to null, "source" to source,
            "shared_by" to sharedBy, "fsrs_state" to 0, "due" to at, "stability" to 0.0, "difficulty" to 0.0,
            "reps" to 0, "lapses" to 0, "learning_steps" to 0, "last_review" to null, "created_at" to at,
        )
    }

    /** Adds [termIds] missing from [uid]'s deck; returns how many were added. */
    fun addWords(uid: String, termIds: List<String>, source: String, sharedBy: String? = null): Int {
        val missing = termIds.distinct().filter { userWord(uid, it) == null }
        missing.forEach { insert("user_words", newUserWord(uid, it, source, sharedBy)) }
        return missing.size
    }

    /** The profile row every new account starts with: not onboarded yet. */
    fun newProfile(uid: String): Row = insert(
        "profiles", mutableMapOf(
            "id" to uid, "display_name" to "", "native_lang" to null, "ui_lang" to "en", "timezone" to "UTC",
            "daily_goal" to 10, "reminder_time" to "20:00:00", "freezes_left" to 2, "onboarded_at" to null,
            "voice_consent_at" to null, "created_at" to now(),
        ),
    )

    fun rowJson(row: Row): JsonObject = JsonObject(row.mapValues { toJson(it.value) })
}

/** The PostgREST error envelope; `details` stays a string or null for every client version. */
fun pgError(code: String, message: String, details: String? = null): JsonObject =
    obj("code" to code, "message" to message, "details" to details, "hint" to null)

/** A business error of an RPC: the app shows `AppError.Server(message)`. */
fun fail(code: String): Nothing = throw ApiError(400, pgError("P0001", code))

fun uuid(): String = UUID.randomUUID().toString()

/** A stable id for seed rows, so the catalog keeps its ids from run to run. */
fun seedId(name: String): String = UUID.nameUUIDFromBytes(name.toByteArray()).toString()

/** The level whose frequency band holds [rank], as the app's LearningLevel bands it. */
fun levelOf(rank: Int): String = when {
    rank <= 1000 -> "beginner"
    rank <= 2500 -> "elementary"
    rank <= 5000 -> "intermediate"
    else -> "advanced"
}

val LEVELS = listOf("beginner", "elementary", "intermediate", "advanced")

/** The seed catalog (stubs/seed.json): languages, terms with glosses, topics; lessons come from ranks. */
class Seed(private val root: JsonObject) {
    val languages: List<String> = root["languages"]!!.jsonArray.map { it.jsonPrimitive.content }

    fun fill(store: Store) {
        val created = Instant.parse("2025-01-01T00:00:00Z")
        val lessonSize = root["lesson_size"]!!.jsonPrimitive.int
        val unitSize = root["unit_size"]!!.jsonPrimitive.int
        for ((lang, terms) in root["terms"]!!.jsonObject) {
            val ranked = mutableListOf<Pair<Int, String>>()
            for (element in terms.jsonArray) {
                val term = element.jsonObject
                val text = term.string("text")!!
                val id = seedId("term:$lang:$text")
                val rank = term["rank"]!!.jsonPrimitive.int
                ranked += rank to id
                store.insert(
                    "terms", mutableMapOf(
                        "id" to id, "lang" to lang, "text" to text, "pos" to term.string("pos"),
                        "pronunciation" to term.string("pronunciation"), "freq_rank" to rank, "created_at" to created,
                    ),
                )
                val examples = term["examples"]?.jsonObject
                for ((explain, meanings) in term["glosses"]!!.jsonObject) {
                    val pairs = examples?.get(explain)?.jsonArray.orEmpty().map { it.jsonArray }
                    store.insert(
                        "glosses", mutableMapOf(
                            "id" to seedId("gloss:$id:$explain"), "term_id" to id, "explain_lang" to explain,
                            "meanings" to meanings.jsonArray.map { it.jsonPrimitive.content },
                            "examples" to pairs.map {
                                mapOf("text" to it[0].jsonPrimitive.content, "translation" to it[1].jsonPrimitive.content)
                            },
                        ),
                    )
                }
            }
            addLessons(store, lang, ranked.sortedBy { it.first }, lessonSize, unitSize)
        }
        root["topics"]!!.jsonArray.forEachIndexed { sort, element ->
            val topic = element.jsonObject
            val lang = topic.string("lang")!!
            val slug = topic.string("slug")!!
            val id = seedId("topic:$lang:$slug")
            store.insert(
                "topics", mutableMapOf(
                    "id" to id, "lang" to lang, "slug" to slug, "emoji" to topic.string("emoji"),
                    "title" to fromJson(topic["title"]), "sort" to sort,
                ),
            )
            topic["terms"]!!.jsonArray.forEachIndexed { position, text ->
                val termId = seedId("term:$lang:${text.jsonPrimitive.content}")
                check(store.byId("terms", termId) != null) { "seed topic $slug names unknown term $text" }
                store.insert("topic_terms", mutableMapOf("topic_id" to id, "term_id" to termId, "position" to position))
            }
        }
    }

    /**
     * The lesson path of [lang]: per level, its terms by rank in lessons of [size], [unitSize]
     * lessons a unit; seq counts through the whole path from 1.
     */
    private fun addLessons(store: Store, lang: String, ranked: List<Pair<Int, String>>, size: Int, unitSize: Int) {
        var seq = 0
        for (level in LEVELS) {
            ranked.filter { levelOf(it.first) == level }.chunked(size).forEachIndexed { index, chunk ->
                seq++
                store.insert(
                    "lessons", mutableMapOf(
                        "id" to seedId("lesson:$lang:$seq"), "lang" to lang, "level" to level, "seq" to seq,
                        "unit" to index / unitSize + 1, "lesson" to index % unitSize + 1,
                        "min_rank" to chunk.first().first, "max_rank" to chunk.last().first,
                        "term_ids" to chunk.map { it.second },
                    ),
                )
            }
        }
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        fun load(): Seed {
            val text = Seed::class.java.getResourceAsStream("/stubs/seed.json")!!.use { it.readBytes().decodeToString() }
            return Seed(Json.parseToJsonElement(text).jsonObject)
        }
    }
}

/** The rows of a JSON array parameter, as objects. */
fun JsonArray?.objects(): List<JsonObject> = this.orEmpty().map { it.jsonObject }

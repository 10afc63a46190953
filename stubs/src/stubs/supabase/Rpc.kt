// Part of the stand-in for the app's Supabase backend: the Postgres functions the data layer calls
// through POST /rest/v1/rpc/<name>. This file holds the account, words, study and lesson ones; the
// caller is always the JWT's user, and business errors carry the codes the app knows.
package stubs.supabase

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.ZoneId

/** The JSON parameters of one call. */
class Params(private val values: JsonObject) {
    fun has(name: String) = name in values
    fun opt(name: String): String? = values.text(name)
    fun str(name: String): String = opt(name) ?: missing(name)
    fun int(name: String): Int = intOrNull(name) ?: missing(name)
    fun intOrNull(name: String): Int? = opt(name)?.let { it.toDoubleOrNull()?.toInt() ?: invalid(name) }
    fun double(name: String): Double = opt(name)?.toDoubleOrNull() ?: missing(name)
    fun bool(name: String): Boolean = opt(name)?.toBooleanStrictOrNull() ?: missing(name)
    fun array(name: String): JsonArray = values[name] as? JsonArray ?: missing(name)

    /**
     * Here a missing parameter and a JSON null one both fail with 400 and code 22023. PostgREST
     * itself passes a null on to the function. A call that lacks an argument with no default gets
     * 404 PGRST202 from PostgREST, since it finds the function by the argument names given.
     */
    private fun missing(name: String): Nothing =
        throw ApiError(400, pgError("22023", "missing or null parameter $name"))

    private fun invalid(name: String): Nothing =
        throw ApiError(400, pgError("22P02", "invalid input syntax for parameter $name"))
}

typealias RpcFunction = Store.(uid: String, p: Params) -> Any?

/** Types a function body for the maps below. */
fun rpc(body: RpcFunction): RpcFunction = body

val RPCS: Map<String, RpcFunction> by lazy { accountRpcs + learningRpcs + pairRpcs + challengeRpcs + voiceRpcs }

private val accountRpcs: Map<String, RpcFunction> = mapOf(
    "complete_onboarding" to rpc { uid, p ->
        val name = displayNameOf(p.str("p_display_name"))
        val native = language(p.str("p_native_lang"))
        val target = language(p.str("p_target_lang"))
        if (native == target) fail("target_equals_native")
        val profile = profile(uid)
        update(
            "profiles", profile, "display_name" to name, "native_lang" to native, "timezone" to zoneOf(p.str("p_timezone")),
            "ui_lang" to p.str("p_ui_lang"), "daily_goal" to p.int("p_daily_goal"),
            "onboarded_at" to (profile["onboarded_at"] ?: now()),
        )
        chooseLanguage(uid, target, levelWire(p.str("p_level")))
        profile
    },
    "update_profile" to rpc { uid, p ->
        val profile = profile(uid)
        val changes = listOfNotNull(
            p.opt("p_display_name")?.let { "display_name" to displayNameOf(it) },
            p.opt("p_ui_lang")?.let { "ui_lang" to it },
            p.opt("p_timezone")?.let { "timezone" to zoneOf(it) },
            p.intOrNull("p_daily_goal")?.let { "daily_goal" to it },
            p.opt("p_reminder_time")?.let { "reminder_time" to timeOf(it) },
        )
        update("profiles", profile, *changes.toTypedArray())
    },
    "register_device" to rpc { uid, p ->
        val token = p.str("p_token")
        val device = one("devices") { it["token"] == token }
        val values = arrayOf("user_id" to uid, "platform" to p.str("p_platform"), "locale" to p.opt("p_locale"), "updated_at" to now())
        if (device == null) insert("devices", mutableMapOf("id" to uuid(), "token" to token, *values)) else update("devices", device, *values)
        null
    },
    "unregister_device" to rpc { uid, p ->
        delete("devices") { it["user_id"] == uid && it["token"] == p.str("p_token") }
        null
    },
)

private val learningRpcs: Map<String, RpcFunction> = mapOf(
    "set_learning_language" to rpc { uid, p ->
        val lang = language(p.str("p_lang"))
        if (lang == profile(uid)["native_lang"]) fail("target_equals_native")
        chooseLanguage(uid, lang, p.opt("p_level")?.let(::levelWire))
        null
    },
    "add_topic_words" to rpc { uid, p ->
        val topicId = p.str("p_topic_id")
        byId("topics", topicId) ?: fail("topic_not_found")
        val termIds = where("topic_terms") { it["topic_id"] == topicId }.sortedBy { it["position"] as Int }.map { it["term_id"] as String }
        addWords(uid, termIds.filter { userWord(uid, it) == null }.take(p.int("p_limit").coerceAtLeast(0)), "topic")
    },
    "sync_reviews" to rpc { uid, p ->
        val accepted = mutableListOf<String>()
        val added = linkedMapOf<String, Int>()
        for (review in p.array("p_reviews").objects().map(::Params)) {
            val id = review.str("id")
            val logged = byId("review_logs", id)
            if (logged != null) {
                if (logged["user_id"] == uid) accepted += id
                continue
            }
            val word = byId("user_words", review.str("user_word_id"))?.takeIf { it["user_id"] == uid } ?: continue
            val rating = review.int("rating").takeIf { it in 1..4 } ?: continue
            val day = review.str("local_date")
            insert(
                "review_logs", mutableMapOf(
                    "id" to id, "user_id" to uid, "user_word_id" to word["id"], "rating" to rating,
                    "reviewed_at" to parseInstant(review.str("reviewed_at")), "local_date" to day,
                    "duration_ms" to review.int("duration_ms"),
                ),
            )
            accepted += id
            added[day] = (added[day] ?: 0) + 1
        }
        for (card in p.array("p_cards").objects().map(::Params)) {
            val word = byId("user_words", card.str("user_word_id"))?.takeIf { it["user_id"] == uid } ?: continue
            val lastReview = card.opt("last_review")?.let(::parseInstant)
            val stored = word["last_review"] as Instant?
            if (stored != null && (lastReview == null || lastReview < stored)) continue
            update(
                "user_words", word, "fsrs_state" to card.int("fsrs_state"), "due" to parseInstant(card.str("due")),
                "stability" to card.double("stability"), "difficulty" to card.double("difficulty"), "reps" to card.int("reps"),
                "lapses" to card.int("lapses"), "learning_steps" to card.int("learning_steps"), "last_review" to lastReview,
            )
        }
        added.forEach { (day, count) -> addActivity(uid, day, count) }
        mapOf("accepted" to accepted)
    },
    "lesson_path" to rpc { uid, p ->
        val level = levelWire(p.str("p_level"))
        val lang = activeLanguage(uid)?.get("lang")
        val lessons = where("lessons") { it["lang"] == lang }
        // The learner's path from its first lesson (seq 1) through the last lesson of p_level.
        val last = lessons.filter { it["level"] == level }.maxOfOrNull { it["seq"] as Int } ?: 0
        lessons.filter { it["seq"] as Int <= last }.sortedBy { it["seq"] as Int }.map { lesson ->
            val termIds = lesson["term_ids"] as List<*>
            lesson.filterKeys { it != "lang" } + mapOf(
                "known" to isKnown(uid, lesson),
                "preview" to termIds.take(3).map { byId("terms", it)!!["text"] },
            )
        }
    },
    "start_lesson" to rpc { uid, p ->
        val lesson = byId("lessons", p.str("p_lesson_id")) ?: fail("lesson_not_found")
        addWords(uid, (lesson["term_ids"] as List<*>).map { it as String }, "lesson")
    },
    "vocab_quiz" to rpc { uid, p ->
        val lang = activeLanguage(uid)?.get("lang")
        val explain = explainLang(uid)
        val pool = where("terms") { it["lang"] == lang }.mapNotNull { term -> firstMeaning(term["id"], explain)?.let { term to it } }
        val ranks = p.int("p_rank_from")..p.int("p_rank_to")
        pool.filter { it.first["freq_rank"] as Int in ranks }.shuffled().take(p.int("p_count").coerceAtLeast(0)).map { (term, meaning) ->
            val distractors = pool.filter { it.second != meaning }.distinctBy { it.second }.shuffled().take(3)
            mapOf(
                "term_id" to term["id"], "text" to term["text"], "pronunciation" to term["pronunciation"],
                "options" to (distractors + (term to meaning)).shuffled().map { mapOf("term_id" to it.first["id"], "meaning" to it.second) },
            )
        }
    },
    "mark_known_through" to rpc { uid, p ->
        val lang = activeLanguage(uid)?.get("lang")
        markKnown(uid, where("lessons") { it["lang"] == lang && it["seq"] as Int <= p.int("p_seq") })
    },
    "apply_placement" to rpc { uid, p ->
        val known = p.int("p_known_rank")
        val language = activeLanguage(uid) ?: fail("no_active_language")
        update("user_languages", language, "placed_at" to now(), "level" to levelOf(known + 1))
        markKnown(uid, where("lessons") { it["lang"] == language["lang"] && it["max_rank"] as Int <= known })
    },
)

private fun Store.displayNameOf(raw: String): String =
    raw.trim().takeIf { it.isNotEmpty() && it.length <= 40 } ?: fail("display_name_required")

private fun Store.language(code: String): String = code.takeIf { it in languages } ?: fail("invalid_language")

private fun zoneOf(id: String): String = id.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: fail("invalid_timezone")

/** `HH:MM` (or `HH:MM:SS`) as Postgres prints a time. */
private fun timeOf(text: String): String =
    runCatching { java.time.LocalTime.parse(text).toString().let { if (it.length == 5) "$it:00" else it } }
        .getOrElse { fail("invalid_reminder_time") }

private fun levelWire(wire: String): String = wire.takeIf { it in LEVELS } ?: fail("invalid_level")

/** Makes [lang] the caller's only active language; a new row starts at [level] or beginner. */
private fun Store.chooseLanguage(uid: String, lang: String, level: String?) {
    val rows = where("user_languages") { it["user_id"] == uid }
    rows.filter { it["lang"] != lang && it["is_active"] == true }.forEach { update("user_languages", it, "is_active" to false) }
    val row = rows.firstOrNull { it["lang"] == lang }
    if (row == null) {
        insert(
            "user_languages", mutableMapOf(
                "user_id" to uid, "lang" to lang, "level" to (level ?: "beginner"), "is_active" to true,
                "placed_at" to null, "created_at" to now(),
            ),
        )
    } else {
        update("user_languages", row, "is_active" to true, "level" to (level ?: row["level"]))
    }
}

private fun Store.isKnown(uid: String, lesson: Row) = one("lesson_progress") { it["user_id"] == uid && it["lesson_id"] == lesson["id"] } != null

private fun Store.markKnown(uid: String, lessons: List<Row>): Int {
    val fresh = lessons.filterNot { isKnown(uid, it) }
    fresh.forEach { insert("lesson_progress", mutableMapOf("user_id" to uid, "lesson_id" to it["id"], "known_at" to now())) }
    return fresh.size
}

/** Counts [count] new reviews on the user's [day], marks the goal, and updates their pairs' streaks. */
private fun Store.addActivity(uid: String, day: String, count: Int) {
    val goal = profile(uid)["daily_goal"] as Int
    val row = activity(uid, day)
    if (row == null) {
        insert("daily_activity", mutableMapOf("user_id" to uid, "local_date" to day, "reviews_count" to count, "goal_met" to (count >= goal), "status" to null))
    } else {
        val total = row["reviews_count"] as Int + count
        update("daily_activity", row, "reviews_count" to total, "goal_met" to (row["goal_met"] == true || total >= goal))
    }
    activePairs(uid).forEach { refreshStreak(it) }
}

fun Store.activity(uid: Any?, day: Any?): Row? = one("daily_activity") { it["user_id"] == uid && it["local_date"] == day.toString() }

/** Whether [uid] met the goal on [day] or had it frozen. */
fun Store.dayDone(uid: String, day: Any): Boolean = activity(uid, day)?.let { it["goal_met"] == true || it["status"] == "frozen" } == true

/**
 * The pair's current streak: consecutive days, up to today (or yesterday while today is still
 * open), on which both met their goal or used a freeze. Keeps the pair's streak columns in step.
 */
fun Store.refreshStreak(pair: Row): Int {
    val a = pair["user_a"] as String
    val b = pair["user_b"] as String
    fun both(day: Any) = dayDone(a, day) && dayDone(b, day)
    val today = today(a)
    var day = if (both(today)) today else today.minusDays(1)
    var streak = 0
    while (both(day)) {
        streak++
        day = day.minusDays(1)
    }
    val best = maxOf(pair["streak_best"] as Int, streak)
    if (streak != pair["streak_current"] || best != pair["streak_best"]) update("pairs", pair, "streak_current" to streak, "streak_best" to best)
    return streak
}

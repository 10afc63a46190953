// Part of the stand-in for the app's Supabase backend: the pair functions (invites, pairs, their
// daily status and streaks, settings, leaving) and word shares between partners.
package stubs.supabase

import java.time.Duration
import java.time.Instant

private const val INVITE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
private val INVITE_LIFETIME: Duration = Duration.ofHours(48)

val pairRpcs: Map<String, RpcFunction> = mapOf(
    "pairs_status" to rpc { uid, _ ->
        activePairs(uid).map { pair ->
            useFreezes(pair)
            val partner = partnerIn(pair, uid)
            val partnerProfile = profile(partner)
            val partnerToday = today(partner)
            val partnerCount = activity(partner, partnerToday)?.get("reviews_count") as Int? ?: 0
            val myCount = activity(uid, today(uid))?.get("reviews_count") as Int? ?: 0
            val streak = refreshStreak(pair)
            mapOf(
                "pair_id" to pair["id"], "partner_id" to partner, "partner_today_count" to partnerCount,
                "partner_goal" to partnerProfile["daily_goal"], "partner_done" to (partnerCount >= partnerProfile["daily_goal"] as Int),
                "me_done" to (myCount >= profile(uid)["daily_goal"] as Int), "partner_freezes" to partnerProfile["freezes_left"],
                "streak" to streak, "streak_best" to pair["streak_best"],
                "partner_last7" to (6 downTo 0).map { back ->
                    val day = partnerToday.minusDays(back.toLong())
                    val row = activity(partner, day)
                    mapOf(
                        "date" to day.toString(), "reviews" to (row?.get("reviews_count") ?: 0),
                        "goal_met" to (row?.get("goal_met") == true), "status" to row?.get("status"),
                    )
                },
            )
        }
    },
    "create_invite" to rpc { uid, p ->
        val type = pairType(p.str("p_type"))
        if (type == "couple" && hasCouple(uid)) fail("too_many_pairs")
        var code: String
        do {
            code = (1..6).map { INVITE_ALPHABET.random() }.joinToString("")
        } while (one("invites") { it["code"] == code } != null)
        val at = now()
        insert(
            "invites", mutableMapOf(
                "code" to code, "inviter" to uid, "type" to type, "created_at" to at,
                "expires_at" to at.plus(INVITE_LIFETIME), "used_by" to null, "used_at" to null,
            ),
        )
        mapOf("code" to code, "expires_at" to at.plus(INVITE_LIFETIME))
    },
    "preview_invite" to rpc { uid, p ->
        val invite = usableInvite(uid, p.str("p_code"))
        val inviter = invite["inviter"] as String
        mapOf(
            "code" to invite["code"], "type" to invite["type"], "inviter_name" to displayName(inviter),
            "inviter_native_lang" to profile(inviter)["native_lang"], "inviter_target_lang" to activeLanguage(inviter)?.get("lang"),
        )
    },
    "accept_invite" to rpc { uid, p ->
        val invite = usableInvite(uid, p.str("p_code"))
        val inviter = invite["inviter"] as String
        if (uid in partners(inviter)) fail("already_paired")
        if (invite["type"] == "couple" && (hasCouple(uid) || hasCouple(inviter))) fail("too_many_pairs")
        val pairId = uuid()
        insert(
            "pairs", mutableMapOf(
                "id" to pairId, "user_a" to inviter, "user_b" to uid, "type" to invite["type"], "status" to "active",
                "streak_current" to 0, "streak_best" to 0, "created_at" to now(), "ended_at" to null,
            ),
        )
        for (member in listOf(inviter, uid)) {
            insert("pair_settings", mutableMapOf("pair_id" to pairId, "user_id" to member, "share_level" to "summary", "notify_level" to "all"))
        }
        update("invites", invite, "used_by" to uid, "used_at" to now())
        null
    },
    "leave_pair" to rpc { uid, p ->
        update("pairs", memberPair(p.str("p_pair_id"), uid), "status" to "ended", "ended_at" to now())
        null
    },
    "update_pair_settings" to rpc { uid, p ->
        val pair = memberPair(p.str("p_pair_id"), uid)
        val settings = one("pair_settings") { it["pair_id"] == pair["id"] && it["user_id"] == uid }
            ?: insert("pair_settings", mutableMapOf("pair_id" to pair["id"], "user_id" to uid, "share_level" to "summary", "notify_level" to "all"))
        val changes = listOfNotNull(
            p.opt("p_share_level")?.let { "share_level" to oneOf(it, "detail", "summary") },
            p.opt("p_notify_level")?.let { "notify_level" to oneOf(it, "all", "important", "off") },
        )
        update("pair_settings", settings, *changes.toTypedArray())
        null
    },
    "send_word" to rpc { uid, p ->
        val pair = memberPair(p.str("p_pair_id"), uid)
        val partner = partnerIn(pair, uid)
        val term = byId("terms", p.str("p_term_id")) ?: fail("term_not_found")
        if (where("user_languages") { it["user_id"] == partner }.none { it["lang"] == term["lang"] }) fail("wrong_language")
        if (userWord(partner, term["id"]) != null) fail("already_has_word")
        val pending = one("pair_shares") {
            it["from_user"] == uid && it["to_user"] == partner && it["term_id"] == term["id"] && it["status"] == "pending"
        }
        if (pending != null) fail("already_sent")
        val share = insert(
            "pair_shares", mutableMapOf(
                "id" to uuid(), "pair_id" to pair["id"], "from_user" to uid, "to_user" to partner, "term_id" to term["id"],
                "message" to p.opt("p_message")?.trim()?.ifEmpty { null }, "status" to "pending", "created_at" to now(),
                "responded_at" to null,
            ),
        )
        mapOf("id" to share["id"])
    },
    "respond_share" to rpc { uid, p ->
        val share = one("pair_shares") { it["id"] == p.str("p_share_id") && it["to_user"] == uid && it["status"] == "pending" }
            ?: fail("share_not_found")
        val accept = p.bool("p_accept")
        if (accept) addWords(uid, listOf(share["term_id"] as String), "share", share["from_user"] as String)
        val sameTerm = where("pair_shares") { it["to_user"] == uid && it["term_id"] == share["term_id"] && it["status"] == "pending" }
        sameTerm.forEach { update("pair_shares", it, "status" to if (accept) "accepted" else "declined", "responded_at" to now()) }
        null
    },
)

private fun pairType(wire: String) = oneOf(wire, "couple", "friend")

private fun oneOf(value: String, vararg allowed: String): String =
    value.takeIf { it in allowed } ?: throw ApiError(400, pgError("22P02", "invalid input value: \"$value\""))

private fun Store.hasCouple(uid: String) = activePairs(uid).any { it["type"] == "couple" }

/** An invite the caller may still accept, else the error that says why not. */
private fun Store.usableInvite(uid: String, code: String): Row {
    val invite = one("invites") { it["code"] == code.trim().uppercase() } ?: fail("invite_not_found")
    if (invite["used_by"] != null) fail("invite_used")
    if ((invite["expires_at"] as Instant) <= now()) fail("invite_expired")
    if (invite["inviter"] == uid) fail("own_invite")
    return invite
}

/**
 * A member who missed yesterday, while the pair's streak ran through the day before, spends one
 * of their freezes on it: the day is marked frozen and the streak holds.
 */
private fun Store.useFreezes(pair: Row) {
    val members = listOf(pair["user_a"] as String, pair["user_b"] as String)
    val yesterday = today(members[0]).minusDays(1)
    if (!members.all { dayDone(it, yesterday.minusDays(1)) }) return
    for (member in members) {
        val profile = profile(member)
        val freezes = profile["freezes_left"] as Int
        if (dayDone(member, yesterday) || freezes <= 0) continue
        val row = activity(member, yesterday)
        if (row == null) {
            insert(
                "daily_activity", mutableMapOf(
                    "user_id" to member, "local_date" to yesterday.toString(), "reviews_count" to 0,
                    "goal_met" to false, "status" to "frozen",
                ),
            )
        } else {
            update("daily_activity", row, "status" to "frozen")
        }
        update("profiles", profile, "freezes_left" to freezes - 1)
    }
}

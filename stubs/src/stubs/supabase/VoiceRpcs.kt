// Part of the stand-in for the app's Supabase backend: voice clips between partners (consent,
// sending a clip already uploaded to the "voice" bucket, verdicts, the voice inbox, a word's clips).
package stubs.supabase

import java.time.Instant
import java.time.LocalDate

private const val MIN_MS = 500
private const val MAX_MS = 10_000
private const val CLIPS_PER_DAY = 30

val voiceRpcs: Map<String, RpcFunction> = mapOf(
    "consent_voice" to rpc { uid, _ ->
        val profile = profile(uid)
        update("profiles", profile, "voice_consent_at" to (profile["voice_consent_at"] ?: now()))
        null
    },
    "send_voice" to rpc { uid, p ->
        if (profile(uid)["voice_consent_at"] == null) fail("voice_consent_required")
        val pair = memberPair(p.str("p_pair_id"), uid)
        val kind = p.str("p_kind").takeIf { it in setOf("check", "reply", "share") }
            ?: throw ApiError(400, pgError("22P02", "invalid input value for kind"))
        val duration = p.int("p_duration_ms")
        if (duration !in MIN_MS..MAX_MS) fail("invalid_duration")
        val id = p.str("p_id").lowercase()
        val path = "${(pair["id"] as String).lowercase()}/$id.m4a"
        if ("voice/$path" !in objects) fail("voice_upload_missing")
        val term = byId("terms", p.str("p_term_id")) ?: fail("term_not_found")
        val partner = partnerIn(pair, uid)
        val shareId = p.opt("p_share_id")
        if (shareId != null && one("pair_shares") { it["id"] == shareId && it["from_user"] == uid && it["pair_id"] == pair["id"] } == null) {
            fail("share_not_found")
        }
        val parentId = p.opt("p_parent_id")
        if (parentId != null && one("voice_clips") { it["id"] == parentId && it["to_user"] == uid && it["pair_id"] == pair["id"] } == null) {
            fail("voice_not_found")
        }
        val today = today(uid)
        val sentToday = where("voice_clips") {
            it["from_user"] == uid && LocalDate.ofInstant(it["created_at"] as Instant, zone(uid)) == today
        }
        if (sentToday.size >= CLIPS_PER_DAY) fail("voice_limit")
        insert(
            "voice_clips", mutableMapOf(
                "id" to id, "pair_id" to pair["id"], "from_user" to uid, "to_user" to partner, "term_id" to term["id"],
                "kind" to kind, "path" to path, "duration_ms" to duration, "parent_id" to parentId, "share_id" to shareId,
                "message" to p.opt("p_message"), "verdict" to null, "reacted_at" to null, "result_seen_at" to null,
                "created_at" to now(),
            ),
        )
        null
    },
    "react_voice" to rpc { uid, p ->
        val clip = one("voice_clips") { it["id"] == p.str("p_id") && it["to_user"] == uid && it["kind"] == "check" }
            ?: fail("voice_not_found")
        val verdict = p.str("p_verdict").takeIf { it in setOf("good", "close", "again") }
            ?: throw ApiError(400, pgError("22P02", "invalid input value for verdict"))
        update("voice_clips", clip, "verdict" to verdict, "reacted_at" to now())
        null
    },
    "seen_voice_result" to rpc { uid, p ->
        val clip = one("voice_clips") { it["id"] == p.str("p_id") && it["from_user"] == uid } ?: fail("voice_not_found")
        update("voice_clips", clip, "result_seen_at" to (clip["result_seen_at"] ?: now()))
        null
    },
    "delete_voice" to rpc { uid, p ->
        val clip = one("voice_clips") { it["id"] == p.str("p_id") && it["from_user"] == uid } ?: fail("voice_not_found")
        deleteClips { it === clip }
        null
    },
    "voice_inbox" to rpc { uid, p ->
        val explain = p.str("p_explain_lang")
        val clips = where("voice_clips") {
            it["kind"] == "check" && (
                it["to_user"] == uid && it["verdict"] == null ||
                    it["from_user"] == uid && it["verdict"] != null && it["result_seen_at"] == null
                )
        }
        clips.sortedByDescending { it["created_at"] as Instant }.map { clip ->
            val term = byId("terms", clip["term_id"])!!
            val reply = one("voice_clips") { it["parent_id"] == clip["id"] && it["kind"] == "reply" }
            mapOf(
                "id" to clip["id"], "pair_id" to clip["pair_id"], "from_user" to clip["from_user"],
                "from_name" to displayName(clip["from_user"]), "to_name" to displayName(clip["to_user"]),
                "path" to clip["path"], "duration_ms" to clip["duration_ms"], "message" to clip["message"],
                "verdict" to clip["verdict"], "created_at" to clip["created_at"], "term_id" to term["id"],
                "term_lang" to term["lang"], "term_text" to term["text"], "pronunciation" to term["pronunciation"],
                "meanings" to meanings(term["id"], explain), "reply_path" to reply?.get("path"),
                "reply_duration_ms" to reply?.get("duration_ms"),
            )
        }
    },
    "word_voices" to rpc { uid, p ->
        val clips = where("voice_clips") { it["term_id"] == p.str("p_term_id") && (it["from_user"] == uid || it["to_user"] == uid) }
        clips.sortedByDescending { it["created_at"] as Instant }.map { clip ->
            val other = if (clip["from_user"] == uid) clip["to_user"] else clip["from_user"]
            mapOf(
                "id" to clip["id"], "kind" to clip["kind"], "from_user" to clip["from_user"], "partner_name" to displayName(other),
                "path" to clip["path"], "duration_ms" to clip["duration_ms"], "verdict" to clip["verdict"],
                "created_at" to clip["created_at"],
            )
        }
    },
)

/** Deletes the clips that match, with their stored recordings. */
fun Store.deleteClips(predicate: (Row) -> Boolean) {
    delete("voice_clips", predicate).forEach { objects.remove("voice/${it["path"]}") }
}

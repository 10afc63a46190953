// Part of the stand-in for the app's Supabase backend: quiz challenges between partners, from the
// sender's draft (rerolled, trimmed) to the recipient's answers and the sender's report.
package stubs.supabase

import java.time.Duration
import java.time.Instant

private const val QUIZ_SIZE = 5
private const val MIN_QUESTIONS = 4
private const val MAX_REROLLS = 3
private val CHALLENGE_LIFETIME: Duration = Duration.ofHours(48)

val challengeRpcs: Map<String, RpcFunction> = mapOf(
    "draft_challenge" to rpc { uid, p ->
        val pair = memberPair(p.str("p_pair_id"), uid)
        if (openChallenge(pair, uid) != null) fail("challenge_pending")
        val partner = partnerIn(pair, uid)
        val questions = questions(uid, partner, emptySet())
        delete("challenges") { it["pair_id"] == pair["id"] && it["from_user"] == uid && it["status"] == "draft" }
        val draft = insert(
            "challenges", mutableMapOf(
                "id" to uuid(), "pair_id" to pair["id"], "from_user" to uid, "to_user" to partner, "status" to "draft",
                "questions" to questions, "rerolls" to 0, "answers" to null, "score" to null, "total" to null,
                "created_at" to now(), "sent_at" to null, "expires_at" to null, "completed_at" to null,
            ),
        )
        draftJson(draft)
    },
    "reroll_challenge" to rpc { uid, p ->
        val draft = ownDraft(uid, p.str("p_challenge_id"))
        if (!canReroll(draft)) return@rpc draftJson(draft)
        val shown = questionsOf(draft).map { it["term_id"] }.toSet()
        update("challenges", draft, "questions" to questions(uid, draft["to_user"] as String, shown), "rerolls" to draft["rerolls"] as Int + 1)
        draftJson(draft)
    },
    "remove_challenge_question" to rpc { uid, p ->
        val draft = ownDraft(uid, p.str("p_challenge_id"))
        val questions = questionsOf(draft)
        val index = p.int("p_index")
        if (index !in questions.indices) fail("invalid_question")
        if (questions.size - 1 < MIN_QUESTIONS) fail("too_few_questions")
        update("challenges", draft, "questions" to questions.filterIndexed { i, _ -> i != index })
        draftJson(draft)
    },
    "send_challenge" to rpc { uid, p ->
        val draft = ownDraft(uid, p.str("p_challenge_id"))
        val pair = memberPair(draft["pair_id"] as String, uid)
        if (openChallenge(pair, uid) != null) fail("challenge_pending")
        val at = now()
        update("challenges", draft, "status" to "sent", "sent_at" to at, "expires_at" to at.plus(CHALLENGE_LIFETIME))
        mapOf("question_count" to questionsOf(draft).size)
    },
    "discard_challenge" to rpc { uid, p ->
        val draft = ownDraft(uid, p.str("p_challenge_id"))
        delete("challenges") { it === draft }
        null
    },
    "list_challenges" to rpc { uid, _ ->
        val at = now()
        val incoming = where("challenges") { it["to_user"] == uid && it["status"] == "sent" && (it["expires_at"] as Instant) > at }
        val results = where("challenges") { it["from_user"] == uid && it["status"] == "completed" }
        mapOf(
            "incoming" to incoming.sortedByDescending { it["sent_at"] as Instant }.map {
                mapOf(
                    "id" to it["id"], "pair_id" to it["pair_id"], "from_name" to displayName(it["from_user"]),
                    "created_at" to it["sent_at"], "expires_at" to it["expires_at"], "question_count" to questionsOf(it).size,
                )
            },
            "results" to results.sortedByDescending { it["completed_at"] as Instant }.map {
                mapOf(
                    "id" to it["id"], "pair_id" to it["pair_id"], "to_name" to displayName(it["to_user"]),
                    "score" to it["score"], "total" to it["total"], "completed_at" to it["completed_at"],
                )
            },
        )
    },
    "get_challenge" to rpc { uid, p ->
        val challenge = incoming(uid, p.str("p_challenge_id"))
        mapOf(
            "id" to challenge["id"],
            "questions" to questionsOf(challenge).map {
                mapOf("term_id" to it["term_id"], "text" to it["text"], "pronunciation" to it["pronunciation"], "options" to it["options"])
            },
        )
    },
    "submit_challenge" to rpc { uid, p ->
        val challenge = incoming(uid, p.str("p_challenge_id"))
        val questions = questionsOf(challenge)
        val given = p.array("p_answers").map { it.toString().toIntOrNull() ?: -1 }
        val answers = questions.indices.map { given.getOrElse(it) { -1 } }
        val correct = questions.map { it["correct"] as Int }
        val score = answers.indices.count { answers[it] == correct[it] }
        update(
            "challenges", challenge, "status" to "completed", "answers" to answers, "score" to score,
            "total" to questions.size, "completed_at" to now(),
        )
        mapOf("score" to score, "total" to questions.size, "correct" to correct)
    },
    "get_challenge_result" to rpc { uid, p ->
        val challenge = one("challenges") { it["id"] == p.str("p_challenge_id") && it["from_user"] == uid && it["status"] == "completed" }
            ?: fail("challenge_not_found")
        val answers = (challenge["answers"] as List<*>).map { it as Int }
        mapOf(
            "id" to challenge["id"], "score" to challenge["score"], "total" to challenge["total"],
            "questions" to questionsOf(challenge).mapIndexed { i, q ->
                val options = q["options"] as List<*>
                mapOf(
                    "term_id" to q["term_id"], "text" to q["text"], "pronunciation" to q["pronunciation"], "answer" to q["answer"],
                    "chosen" to options.getOrNull(answers[i]), "correct" to (answers[i] == q["correct"]), "meaning" to q["meaning"],
                )
            },
        )
    },
)

@Suppress("UNCHECKED_CAST")
private fun questionsOf(challenge: Row): List<Map<String, Any?>> = challenge["questions"] as List<Map<String, Any?>>

/** A sent, unanswered, unexpired challenge of the caller's in [pair]. */
private fun Store.openChallenge(pair: Row, uid: String): Row? = one("challenges") {
    it["pair_id"] == pair["id"] && it["from_user"] == uid && it["status"] == "sent" && (it["expires_at"] as Instant) > now()
}

private fun Store.ownDraft(uid: String, id: String): Row =
    one("challenges") { it["id"] == id && it["from_user"] == uid && it["status"] == "draft" } ?: fail("challenge_not_found")

private fun Store.incoming(uid: String, id: String): Row = one("challenges") {
    it["id"] == id && it["to_user"] == uid && it["status"] == "sent" && (it["expires_at"] as Instant) > now()
} ?: fail("challenge_not_found")

/** The recipient's cards that can be asked: in their active language, glossed in their own. */
private fun Store.askable(recipient: String): List<Row> {
    val lang = activeLanguage(recipient)?.get("lang")
    val explain = explainLang(recipient)
    return where("user_words") { it["user_id"] == recipient }.mapNotNull { byId("terms", it["term_id"]) }
        .filter { it["lang"] == lang && firstMeaning(it["id"], explain) != null }
}

private fun Store.canReroll(draft: Row): Boolean =
    (draft["rerolls"] as Int) < MAX_REROLLS && askable(draft["to_user"] as String).size > questionsOf(draft).size

/**
 * Questions on the recipient's own words: pick the word's meaning in the recipient's language
 * among three other words' meanings; [meaning] shows the sender what it means in theirs.
 */
private fun Store.questions(sender: String, recipient: String, avoid: Set<Any?>): List<Map<String, Any?>> {
    val explain = explainLang(recipient)
    val words = askable(recipient)
    if (words.size < MIN_QUESTIONS) fail("not_enough_words")
    val meaningsPool = where("terms") { it["lang"] == words[0]["lang"] }.mapNotNull { firstMeaning(it["id"], explain) }.distinct()
    val picks = (words.filter { it["id"] !in avoid }.shuffled() + words.filter { it["id"] in avoid }.shuffled()).take(QUIZ_SIZE)
    return picks.map { term ->
        val answer = firstMeaning(term["id"], explain)!!
        val distractors = meaningsPool.filter { it != answer }.shuffled().take(3)
        if (distractors.size < 3) fail("not_enough_words")
        val options = (distractors + answer).shuffled()
        mapOf(
            "term_id" to term["id"], "text" to term["text"], "pronunciation" to term["pronunciation"], "answer" to answer,
            "meaning" to firstMeaning(term["id"], explainLang(sender)), "options" to options, "correct" to options.indexOf(answer),
        )
    }
}

private fun Store.draftJson(draft: Row) = mapOf(
    "id" to draft["id"], "pair_id" to draft["pair_id"], "to_name" to displayName(draft["to_user"]), "can_reroll" to canReroll(draft),
    "questions" to questionsOf(draft).map {
        mapOf("term_id" to it["term_id"], "text" to it["text"], "pronunciation" to it["pronunciation"], "answer" to it["answer"], "meaning" to it["meaning"])
    },
)

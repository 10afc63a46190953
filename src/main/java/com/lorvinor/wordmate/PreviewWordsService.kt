/*
 * Implements WordsService with fixed sample vocabulary. fetchCards joins six hand-written cards to
 * the list from moreWords. Both build their FsrsCard through scheduling, which derives due,
 * stability and lastReview from a day offset against the object-wide now. The other reads return
 * constant lists, enrich returns the same entry for any input, and the writes do nothing except
 * addTopicWords, which echoes its limit.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.CardState
import com.lorvinor.wordmate.domain.Enrichment
import com.lorvinor.wordmate.domain.Example
import com.lorvinor.wordmate.domain.FsrsCard
import com.lorvinor.wordmate.domain.Gloss
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.domain.Topic
import com.lorvinor.wordmate.domain.TopicCount
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.WordsService
import java.time.Instant
import kotlin.math.max

/** Words service returning fixed sample data for previews; writes do nothing. */
object PreviewWordsService : WordsService {
    /**
     * Returns the same two entries regardless of any earlier setLearningLanguage call, because
     * that method stores nothing.
     */
    override suspend fun fetchLearningLanguages(): List<LearningLanguage> = listOf(
        LearningLanguage("en", LearningLevel.Intermediate, true),
        LearningLanguage("zh", LearningLevel.Beginner, false),
    )

    override suspend fun setLearningLanguage(lang: String, level: LearningLevel?) {}

    /**
     * Captured once when the object loads. Every createdAt, due and lastReview is relative to it, so
     * these values stay fixed for the life of the process.
     */
    private val now: Instant = Instant.now()

    /** (word, pronunciation, meanings, reps). reps==0 -> new card. */
    override suspend fun fetchCards(explainLang: String): List<WordCard> {
        // Each sample pairs a (word, pronunciation, meanings) triple with a reps count. Only the
        // meanings are in Vietnamese, whatever explainLang is.
        val samples = listOf(
            Triple("serendipity", "/ˌser.ənˈdɪp.ə.ti/", listOf("sự tình cờ may mắn", "duyên may")) to 0,
            Triple("delicious", "/dɪˈlɪʃəs/", listOf("ngon")) to 3,
            Triple("grateful", "/ˈɡreɪtfəl/", listOf("biết ơn")) to 0,
            Triple("take care", "/teɪk ˈker/", listOf("giữ gìn sức khỏe", "bảo trọng")) to 5,
            Triple("luggage", "/ˈlʌɡɪdʒ/", listOf("hành lý")) to 1,
            Triple("你好", "nǐ hǎo", listOf("xin chào")) to 2,
        )
        // The list index gives ids w0 to w5 and term ids t0 to t5, so they stay distinct from the
        // m- and tm- ids that moreWords produces.
        val base = samples.mapIndexed { i, (triple, reps) ->
            val (word, pron, mean) = triple
            WordCard(
                id = "w$i",
                term = Term("t$i", if (word == "你好") "zh" else "en", word, pos = null, pronunciation = pron),
                gloss = Gloss(
                    meanings = mean,
                    examples = listOf(
                        Example(
                            "Finding my dream job was pure $word.",
                            "Ví dụ minh hoạ."
                        )
                    )
                ),
                note = null, createdAt = now,
                fsrs = scheduling(if (reps == 0) CardState.New else CardState.Review, 0, reps, word),
                // "Shared from": the partner id of the friend a few of these words came from.
                sharedBy = mapOf("delicious" to "lan", "take care" to "tom")[word],
            )
        }
        // The result holds 33 cards: the 6 base samples first, then the 27 extra specs.
        return base + moreWords()
    }

    /** Deterministic FSRS-ish scheduling so overdue / due-today / later surface. */
    private fun scheduling(state: CardState, dueDays: Int, reps: Int, word: String): FsrsCard {
        // A new card ignores dueDays, reps and word and takes FsrsCard.new(now).
        if (state == CardState.New) return FsrsCard.new(now)
        // Worked example for honest at -2 days: due is now minus 2 days, stability is max(-2, 1) ×
        // 2 = 2.0, and lastReview is due minus 2 days, which is now minus 4 days. For breakfast at
        // 12 days, stability is 24.0 and lastReview is now + 12 − 24 days, which is now minus 12
        // days.
        return FsrsCard(
            state = state,
            due = now.plusSeconds(dueDays * 86400L),
            stability = max(dueDays, 1) * 2.0,
            difficulty = if (word == "honest") 8.0 else 5.0,
            reps = reps,
            lapses = mapOf("borrow" to 3, "habit" to 2, "whisper" to 2)[word] ?: 0,
            lastReview = now.plusSeconds(dueDays * 86400L).minusSeconds((max(dueDays, 1) * 2).toLong() * 86400),
        )
    }

    /** Extra words so due, upcoming and new cards all have content. */
    private fun moreWords(): List<WordCard> {
        // (word, meaning, state, dayOffset: -x overdue, +y upcoming, 0 due-today)
        val specs = listOf(
            Triple("cozy", "ấm cúng", CardState.Review) to -1,
            Triple("weather", "thời tiết", CardState.Review) to 0,
            Triple("borrow", "mượn", CardState.Relearning) to 0,
            Triple("journey", "chuyến đi", CardState.Review) to 0,
            Triple("neighbor", "hàng xóm", CardState.Learning) to 0,
            Triple("honest", "thật thà", CardState.Review) to -2,
            Triple("schedule", "lịch trình", CardState.Review) to 0,
            Triple("receipt", "hoá đơn", CardState.New) to 0,
            Triple("shy", "nhút nhát", CardState.New) to 0,
            Triple("brave", "dũng cảm", CardState.New) to 0,
            Triple("patient", "kiên nhẫn", CardState.New) to 0,
            Triple("forgive", "tha thứ", CardState.Learning) to 1,
            Triple("whisper", "thì thầm", CardState.Learning) to 1,
            Triple("habit", "thói quen", CardState.Relearning) to 1,
            Triple("promise", "lời hứa", CardState.Review) to 4,
            Triple("breakfast", "bữa sáng", CardState.Review) to 12,
            Triple("umbrella", "cái ô", CardState.Review) to 25,
            Triple("kitchen", "nhà bếp", CardState.Review) to 40,
            Triple("friendly", "thân thiện", CardState.Review) to 18,
            Triple("airport", "sân bay", CardState.Review) to 9,
            Triple("happy", "vui vẻ", CardState.Review) to 60,
            Triple("library", "thư viện", CardState.Review) to 7,
            Triple("ticket", "vé", CardState.Review) to 33,
            Triple("mountain", "ngọn núi", CardState.Review) to 21,
            Triple("market", "chợ", CardState.Review) to 15,
            Triple("quiet", "yên tĩnh", CardState.Review) to 5,
            Triple("remember", "nhớ", CardState.Review) to 45,
        )
        // Non-new specs get reps 4. The Gloss holds only the single meaning, with no examples.
        return specs.map { (triple, dueDays) ->
            val (word, meaning, state) = triple
            WordCard(
                id = "m-$word", term = Term("tm-$word", "en", word), gloss = Gloss(listOf(meaning)),
                note = null, createdAt = now,
                fsrs = scheduling(state, dueDays, if (state == CardState.New) 0 else 4, word),
                sharedBy = mapOf("cozy" to "lan", "weather" to "tom")[word],
            )
        }
    }

    /**
     * The label is split at its first space, so "👋 Chào hỏi" becomes the emoji "👋" with a vi name
     * "Chào hỏi". The slug fills two fields, lang passes through, and every topic gets
     * TopicCount(20).
     */
    override suspend fun fetchTopics(lang: String): List<Topic> = listOf(
        "greetings" to "👋 Chào hỏi", "food" to "🍜 Ăn uống", "feelings" to "💛 Cảm xúc",
        "daily" to "🏠 Hằng ngày", "travel" to "✈️ Du lịch",
    ).map { (slug, label) ->
        Topic(slug, lang, slug, label.substringBefore(' '), mapOf("vi" to label.substringAfter(' ')), listOf(TopicCount(20)))
    }

    /**
     * Any input returns the serendipity entry, whatever lang. translatedFrom is null only for an
     * exact "serendipity" match. Otherwise it holds the input text.
     */
    override suspend fun enrich(text: String, lang: String, explainLang: String) = Enrichment(
        term = Term("serendipity", "en", "serendipity", "danh từ", "/ˌser.ənˈdɪp.ə.ti/"),
        gloss = Gloss(
            listOf("sự tình cờ may mắn", "duyên may (tình cờ phát hiện điều tốt đẹp)"),
            listOf(Example("Finding my dream job was pure serendipity.", "Tìm được công việc mơ ước hoàn toàn là nhờ duyên may.")),
        ),
        translatedFrom = if (text == "serendipity") null else text,
    )

    override suspend fun addWord(termId: String, note: String?) {}
    /**
     * Returns limit unchanged, including zero or negative values, because no words are actually
     * added.
     */
    override suspend fun addTopicWords(topicId: String, limit: Int): Int = limit
    override suspend fun deleteWord(id: String) {}
    override suspend fun updateNote(id: String, note: String?) {}
}

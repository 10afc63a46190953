/*
 * Builds a demo lesson path and quizzes from a ten-entry English–Vietnamese sample list.
 * lessonPath numbers each level's lessons in a block of 100 and gives every lesson a ten-rank
 * window counted from the level's first rank. words pairs the requested ids with the samples in
 * order. quiz makes multiple-choice questions whose three distractors come from the other samples.
 * The remaining calls return constants.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.Gloss
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.LessonWord
import com.lorvinor.wordmate.domain.LessonsService
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.domain.VocabQuestion

/** Preview/demo lesson path. */
object PreviewLessonsService : LessonsService {
    private val samples = listOf(
        "you" to "bạn", "know" to "biết", "time" to "thời gian",
        "good" to "tốt", "people" to "mọi người", "think" to "nghĩ",
        "come" to "đến", "day" to "ngày", "want" to "muốn", "home" to "nhà",
    )

    override suspend fun lessonPath(level: LearningLevel): List<Lesson> {
        // Level ordinal 2, for example, gives seq 201 through 225.
        val base = level.ordinal * 100
        // 25 lessons make units 1 and 2 with ten lessons each and unit 3 with five; n=11 is unit
        // 2, lesson 1.
        return (1..25).map { n ->
            val seq = base + n
            // Only the first three Beginner lessons start out known.
            val beginner = level == LearningLevel.Beginner && n <= 3
            // Each lesson covers ten ranks: with ranks.first 1, n=2 spans 11..20. The preview words
            // are reshuffled on every call.
            Lesson(
                id = "lesson-$seq",
                seq = seq,
                levelWire = level.wire,
                unit = (n - 1) / 10 + 1,
                lesson = (n - 1) % 10 + 1,
                known = beginner,
                termIds = (0 until 10).map { "t-$seq-$it" },
                preview = samples.shuffled().take(3).map { it.first },
                minRank = level.ranks.first + (n - 1) * 10,
                maxRank = level.ranks.first + n * 10 - 1,
            )
        }
    }

    override suspend fun startLesson(id: String): Int = 10

    /**
     * zip stops at the shorter list, so more than ten ids still yield ten words, in sample order.
     */
    override suspend fun words(termIds: List<String>, explainLang: String): List<LessonWord> =
        termIds.zip(samples).map { (id, s) ->
            LessonWord(
                term = Term(id, "en", s.first),
                gloss = Gloss(listOf(s.second)),
            )
        }

    /**
     * ranks is ignored, and a count above 10 still yields 10 questions.
     */
    override suspend fun quiz(ranks: IntRange, count: Int): List<VocabQuestion> =
        samples.take(count).mapIndexed { i, s ->
            val distractors = samples.filter { it.first != s.first }.shuffled().take(3)
                .mapIndexed { j, d -> VocabQuestion.Option("o$i$j", d.second) }
            // The correct option shares its id with termId "q$i", and distractors are "o$i$j"; the
            // shuffle moves the correct answer's position on each call.
            VocabQuestion(
                termId = "q$i", text = s.first, pronunciation = null,
                options = (distractors + VocabQuestion.Option("q$i", s.second)).shuffled(),
            )
        }

    override suspend fun markKnown(seq: Int): Int = seq

    override suspend fun applyPlacement(knownThroughRank: Int): Int = 1
}

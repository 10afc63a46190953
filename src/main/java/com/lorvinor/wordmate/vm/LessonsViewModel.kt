package com.lorvinor.wordmate.vm

import androidx.lifecycle.ViewModel
import com.lorvinor.wordmate.domain.FsrsCard
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.LessonPath
import com.lorvinor.wordmate.domain.LessonWord
import com.lorvinor.wordmate.domain.LessonsService
import com.lorvinor.wordmate.domain.VocabQuestion
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the guided-lesson session: the per-level path cache, the explanation language, and the
 * glue to [LessonsService]/[LessonPath].
 */
@Suppress("TooManyFunctions")
@HiltViewModel
class LessonsViewModel
    @Inject
    constructor(
        private val service: LessonsService,
    ) : ViewModel() {
        /** Per-level path cache; cleared wholesale by [invalidate] and [follow]. */
        private val _paths = MutableStateFlow<Map<LearningLevel, List<Lesson>>>(emptyMap())
        val paths: StateFlow<Map<LearningLevel, List<Lesson>>> = _paths.asStateFlow()

        /** The language lesson words are explained in; set by [configure]. */
        var explainLang: String = "en"
            private set

        /** Language the cached paths belong to; a change via [follow] drops the cache. */
        private var lang: String? = null

        fun configure(explainLang: String) {
            this.explainLang = explainLang
        }

        /** Drops every cached path, recording [lang] when given; the next read refetches. */
        fun invalidate(lang: String? = null) {
            // A null argument keeps the recorded language and still clears every level.
            if (lang != null) this.lang = lang
            _paths.value = emptyMap()
        }

        fun follow(lang: String?) {
            // An unchanged language keeps the cache; only a real switch clears it, unlike
            // invalidate.
            if (lang == this.lang) return
            this.lang = lang
            _paths.value = emptyMap()
        }

        suspend fun path(level: LearningLevel): List<Lesson> {
            // A cached level returns without calling the service; only a missing level is fetched.
            _paths.value[level]?.let { return it }
            val fetched = service.lessonPath(level)
            // This adds the fetched level and keeps the other cached levels.
            _paths.update { it + (level to fetched) }
            return fetched
        }

        /**
         * The actionable lesson at/above [level]: this level's [LessonPath.next] else the first
         * actionable lesson of any higher level's path, checked in ladder order. `null` only when
         * nothing anywhere is actionable.
         */
        suspend fun nextLesson(
            level: LearningLevel,
            cards: Map<String, FsrsCard>,
        ): Lesson? {
            val ladder =
                LearningLevel.entries.filter { it.ranks.first >= level.ranks.first }
            for (rung in ladder) {
                LessonPath.next(path(rung), cards)?.let { return it }
            }
            return null
        }

        suspend fun start(lesson: Lesson): Int = service.startLesson(lesson.id)

        // Until configure is called, words are explained in "en".
        suspend fun words(lesson: Lesson): List<LessonWord> = service.words(lesson.termIds, explainLang)

        suspend fun quiz(
            ranks: IntRange,
            count: Int,
        ): List<VocabQuestion> = service.quiz(ranks, count)

        /** A cleared checkpoint marks words known — the next path read must reflect it. */
        suspend fun passCheckpoint(seq: Int) {
            service.markKnown(seq)
            invalidate()
        }

        suspend fun applyPlacement(knownThroughRank: Int) {
            service.applyPlacement(knownThroughRank)
            // Placement changes which ranks count as known, so every cached path is stale.
            invalidate()
        }
    }

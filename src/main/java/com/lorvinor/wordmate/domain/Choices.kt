package com.lorvinor.wordmate.domain

import java.text.Normalizer
import kotlin.random.Random

/**
 * A question's 4 options (1 correct + 3 distractors). ChooseMeaning: the
 * glosses. ChooseWord: the target-language words. Distractors come from the
 * OTHER cards of the SAME language, so they are real words (not totally random).
 */
data class Choices(val options: List<String>, val answer: Int) {
    companion object {
        /**
         * This count includes the answer, so make() needs 3 distinct distractors.
         */
        const val COUNT = 4

        /** The 4 options for the current mode, or null (card without a meaning,
         *  a mode without options, or not enough distractors). */
        fun make(
            card: WordCard,
            prompt: Prompt,
            pool: List<WordCard>,            // all of this user's cards
            random: Random = Random.Default,
        ): Choices? {
            // A card with no gloss or an empty meanings list gets no options.
            val meanings = card.gloss?.meanings ?: return null
            val firstMeaning = meanings.firstOrNull() ?: return null

            // The card itself is excluded by id, and so are cards in other languages.
            val sameLang = pool.filter { it.id != card.id && it.term.lang == card.term.lang }
            val (answer, raw) = when (prompt) {
                Prompt.ChooseMeaning -> {
                    // Drop any distractor that shares a meaning with the answer.
                    val correct = meanings.map(::key).toSet()
                    // Only each other card's first meaning is a candidate. Any candidate matching
                    // one of the answer's meanings under key() is dropped.
                    firstMeaning to sameLang.mapNotNull { it.gloss?.meanings?.firstOrNull() }
                        .filter { key(it) !in correct }
                }
                // Words equal to the answer under key() are dropped; for example, "Café" and
                // "cafe" count as the same word.
                Prompt.ChooseWord -> card.term.text to sameLang.map { it.term.text }.filter { key(it) != key(card.term.text) }
                Prompt.Intro, Prompt.Recall -> return null
            }

            // Shuffling before distinctBy makes the choice of which spelling variant survives
            // random.
            val distractors = raw.shuffled(random).distinctBy(::key).take(COUNT - 1)
            if (distractors.size < COUNT - 1) return null // not enough variety → safe fallback

            // Every distractor differs from the answer under key(), so indexOf finds the answer's
            // single position.
            val options = (distractors + answer).shuffled(random)
            return Choices(options, options.indexOf(answer))
        }

        /** Normalized comparison key: trimmed, lowercase, without diacritics. */
        private fun key(value: String): String =
            Normalizer.normalize(value.trim().lowercase(), Normalizer.Form.NFD)
                .replace("\\p{M}+".toRegex(), "")
                // đ has no NFD decomposition, so it is mapped by hand.
                .replace('đ', 'd')
    }
}

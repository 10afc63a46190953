package com.lorvinor.wordmate.domain

/**
 * Abstraction over the collection backend.
 */
interface WordsService {
    /**
     * The returned list is what from, matching and grouped in Words.kt narrow and order.
     */
    suspend fun fetchCards(explainLang: String): List<WordCard>

    suspend fun deleteWord(id: String)

    suspend fun updateNote(id: String, note: String?)

    /** The signed-in user's learning languages, each with its own level. */
    suspend fun fetchLearningLanguages(): List<LearningLanguage>

    /** Start learning `lang` at `level`; a null level keeps the stored one. */
    suspend fun setLearningLanguage(lang: String, level: LearningLevel?)

    /** Add a word (an existing catalog entry, [termId]) to the signed-in user's own deck, with
     *  [note]. */
    suspend fun addWord(termId: String, note: String?)

    /** Enrich [text] in [lang] with meanings/pronunciation/examples in [explainLang]. */
    suspend fun enrich(text: String, lang: String, explainLang: String): Enrichment

    /**
     * Topics for one learning language; a topic's id is what addTopicWords takes.
     */
    suspend fun fetchTopics(lang: String): List<Topic>

    /** Bulk-add words from [topicId], bounded by [limit]; returns how many were added. */
    suspend fun addTopicWords(topicId: String, limit: Int): Int
}

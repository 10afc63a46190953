package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Topic(
    val id: String,
    val lang: String,
    val slug: String,
    val emoji: String? = null,
    val title: Map<String, String>,
    /** Nested count selected as `topic_terms(count)`: a list holding `{ "count": N }`. */
    @SerialName("topic_terms") val counts: List<TopicCount> = emptyList(),
) {
    /**
     * Zero when no nested count came back, as with a select that omits `topic_terms(count)`.
     */
    val wordCount: Int get() = counts.firstOrNull()?.count ?: 0

    /** UI-language title, falling back to English, then the slug. */
    fun title(uiLang: String): String =
        title[uiLang] ?: title["en"] ?: slug

    companion object {
        /**
         * Column list kept in step with the serialized fields.
         */
        const val SELECT = "id, lang, slug, emoji, title, topic_terms(count)"
    }
}

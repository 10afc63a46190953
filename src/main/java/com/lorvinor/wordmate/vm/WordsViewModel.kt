/*
 * Keeps the vocabulary screen's state in one StateFlow and turns user actions into WordsService
 * calls followed by local state updates. load fetches languages, cards and topics, then fills
 * missing glosses. add and addTopic refetch the card list through refreshCards, which keeps
 * glosses already known, while delete and updateNote patch the list in place. Every card fetch and
 * enrichment passes explainLang, so configure only affects calls made after it.
 */
package com.lorvinor.wordmate.vm

import androidx.lifecycle.ViewModel
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.Enrichment
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.Topic
import com.lorvinor.wordmate.domain.WordCard
import com.lorvinor.wordmate.domain.WordsService
import com.lorvinor.wordmate.domain.activatingOnly
import com.lorvinor.wordmate.domain.active
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Vocabulary state and actions.
 */
@HiltViewModel
class WordsViewModel @Inject constructor(private val service: WordsService) : ViewModel() {

    data class State(
        val cards: List<WordCard> = emptyList(),
        val topics: List<Topic> = emptyList(),
        val languages: List<LearningLanguage> = emptyList(),
        /** True once the first fetch has finished (success or failure). */
        val loaded: Boolean = false,
        val errorKey: String? = null,
        /** Topics that returned fewer words than requested. */
        val exhaustedTopics: Set<String> = emptySet(),
    ) {
        /**
         * Null when no language is active; visibleCards is recomputed on each access from this
         * value.
         */
        val targetLang: String? get() = languages.active?.lang
        val visibleCards: List<WordCard> get() = cards.filter { it.term.lang == targetLang }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    var explainLang: String = "en"
        private set
    /**
     * Term ids whose enrichment is in progress, so overlapping fillMissingGlosses calls skip cards
     * already being filled.
     */
    private val filling = mutableSetOf<String>()

    fun configure(explainLang: String) { this.explainLang = explainLang }

    suspend fun load() {
        try {
            val languages = service.fetchLearningLanguages()
            // Cards are fetched whether or not a language is active; topics are fetched only for
            // the active one.
            val cards = service.fetchCards(explainLang)
            val topics = languages.active?.let { service.fetchTopics(it.lang) } ?: emptyList()
            _state.update { it.copy(cards = cards, topics = topics, languages = languages, errorKey = null, loaded = true) }
        } catch (e: AppError) {
            // Keep already-loaded cards; only expose load errors when empty.
            _state.update { it.copy(errorKey = if (it.cards.isEmpty()) e.messageKey else null, loaded = true) }
            // Returning here skips gloss filling after a failed load.
            return
        }
        fillMissingGlosses()
    }

    suspend fun switchLanguage(lang: String, level: LearningLevel? = null) {
        val s = _state.value
        // Switching to the current target language makes no service call.
        if (lang == s.targetLang) return
        service.setLearningLanguage(lang, level)
        // A failed topic fetch does not undo the switch; the topic list just becomes empty.
        val topics = runCatching { service.fetchTopics(lang) }.getOrDefault(emptyList())
        // The level falls back from the argument, to the level stored for that language, to
        // Beginner; switching to a new language with no level gives Beginner.
        val newLevel = level ?: s.languages.firstOrNull { it.lang == lang }?.level ?: LearningLevel.Beginner
        _state.update {
            // Exhausted flags are reset because they referred to the previous topic list.
            it.copy(topics = topics, languages = it.languages.activatingOnly(lang, newLevel), exhaustedTopics = emptySet())
        }
    }

    /** Set the level of the target (active) language. */
    suspend fun setLevel(level: LearningLevel) {
        val lang = _state.value.targetLang ?: return
        if (_state.value.languages.active?.level == level) return
        service.setLearningLanguage(lang, level)
        _state.update { it.copy(languages = it.languages.activatingOnly(lang, level)) }
    }

    fun contains(termId: String) = _state.value.cards.any { it.term.id == termId }

    suspend fun lookUp(text: String): Enrichment {
        val lang = _state.value.targetLang ?: throw AppError.Unknown
        val t = text.trim()
        // Blank input is rejected before any service call.
        if (t.isEmpty()) throw AppError.Server("not_a_word")
        return service.enrich(t, lang, explainLang)
    }

    suspend fun add(enrichment: Enrichment, note: String?) {
        // The duplicate check looks only at locally loaded cards.
        if (contains(enrichment.term.id)) throw AppError.Server("already_added")
        // A blank note is sent as null.
        service.addWord(enrichment.term.id, note?.trim()?.ifEmpty { null })
        refreshCards()
    }

    /** Returns the number of words added. */
    suspend fun addTopic(topic: Topic, limit: Int = TOPIC_BATCH): Int {
        val added = service.addTopicWords(topic.id, limit)
        // With limit 20 and 7 words added, the topic is marked exhausted; 0 added also marks it
        // and returns without a refetch.
        if (added < limit) _state.update { it.copy(exhaustedTopics = it.exhaustedTopics + topic.id) }
        if (added <= 0) return added
        refreshCards(); fillMissingGlosses(); return added
    }

    suspend fun delete(card: WordCard) {
        service.deleteWord(card.id)
        // The card is removed locally instead of refetching the list.
        _state.update { it.copy(cards = it.cards.filterNot { c -> c.id == card.id }) }
    }

    /** Returns the saved note, or null when it was cleared. */
    suspend fun updateNote(card: WordCard, text: String): String? {
        val normalized = text.trim().ifEmpty { null }
        service.updateNote(card.id, normalized)
        _state.update { it.copy(cards = it.cards.map { c -> if (c.id == card.id) c.copy(note = normalized) else c }) }
        return normalized
    }

    /** Keeps already-fetched gloss values for cards that come back without one. */
    private suspend fun refreshCards() {
        val fresh = runCatching { service.fetchCards(explainLang) }.getOrNull() ?: return
        // Term id to gloss, for cards that already have one.
        val known = _state.value.cards.mapNotNull { c -> c.gloss?.let { c.term.id to it } }.toMap()
        _state.update { s -> s.copy(cards = fresh.map { if (it.gloss == null) it.copy(gloss = known[it.term.id]) else it }) }
    }

    /** Fetches glosses, one at a time, for up to [limit] cards that have none. */
    suspend fun fillMissingGlosses(limit: Int = 10) {
        // With 15 cards lacking a gloss and limit 10, only the first 10 are fetched in this call.
        val toFill = _state.value.cards.filter { it.gloss == null && it.term.id !in filling }.take(limit)
        for (card in toFill) {
            filling += card.term.id
            try {
                val enrichment = runCatching {
                    service.enrich(card.term.text, card.term.lang, explainLang)
                }.getOrNull() ?: continue
                _state.update { s ->
                    s.copy(cards = s.cards.map { if (it.term.id == card.term.id) it.copy(gloss = enrichment.gloss) else it })
                }
            } finally {
                // This runs on success, on failure and on the continue above, so no id stays in
                // the set.
                filling -= card.term.id
            }
        }
    }

    /**
     * Default number of words requested by addTopic.
     */
    companion object { const val TOPIC_BATCH = 20 }
}

/*
 * Runs the words service against the test backend through one client per user, made with
 * person(...). Each test starts from fresh users, calls the service and checks what the server
 * returns. The tests cover learning languages, topics and their word counts, saved cards with
 * their term and gloss, notes and deletion, dictionary lookup, and the rule that one user never
 * sees or changes another's rows. Failures are checked by their error code through expectError.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.Gloss
import com.lorvinor.wordmate.domain.LearningLevel
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupabaseWordsServiceTest {
    @Test
    fun learningLanguagesSwitchWithOneActive() = runBlocking {
        val lan = person("Lan")
        // Two languages are set in turn. zh has no level, and en is set last with Intermediate.
        lan.words.setLearningLanguage("zh", null)
        lan.words.setLearningLanguage("en", LearningLevel.Intermediate)
        val languages = lan.words.fetchLearningLanguages()
        // en comes first and is the only active language, although it was set after zh.
        assertEquals(listOf("en", "zh"), languages.map { it.lang })
        assertEquals(listOf(true, false), languages.map { it.isActive })
        assertEquals(LearningLevel.Intermediate, languages[0].level)
        // Lan's native language is vi, so making vi a learning target is refused with this code.
        expectError("target_equals_native") { lan.words.setLearningLanguage("vi", null) }
    }

    @Test
    fun topicsCountTheirWordsAndAddThemOnce() = runBlocking {
        val lan = person("Lan")
        val topics = lan.words.fetchTopics("en")
        assertEquals(listOf("food", "family", "travel", "feelings"), topics.map { it.slug })
        val food = topics.first()
        assertEquals("Ẩm thực", food.title("vi"))
        // The food topic counts 13 words in all.
        assertEquals(13, food.wordCount)
        // Each call adds at most 10 words. Words already saved are skipped, so the calls add 10,
        // then the remaining 3, then 0.
        assertEquals(10, lan.words.addTopicWords(food.id, 10))
        assertEquals(3, lan.words.addTopicWords(food.id, 10))
        assertEquals(0, lan.words.addTopicWords(food.id, 10))
        // Every one of the topic's 13 words ends up as a card, with none saved twice.
        assertEquals(13, lan.words.fetchCards("vi").size)
    }

    @Test
    fun cardsCarryTheirTermAndGlossNewestFirst() = runBlocking {
        val lan = person("Lan")
        lan.words.addWord(term("en", "water"), "drink it")
        lan.words.addWord(term("en", "eat"), null)
        val cards = lan.words.fetchCards("vi")
        // eat was added after water, so it comes first.
        assertEquals(listOf("eat", "water"), cards.map { it.term.text })
        val water = cards[1]
        assertEquals("drink it", water.note)
        assertEquals("/ˈwɔːtər/", water.term.pronunciation)
        // The card carries the term's dictionary data: pronunciation, frequency rank and the gloss
        // in the requested language.
        assertEquals(310, water.term.freqRank)
        assertEquals(listOf("nước"), water.gloss?.meanings)
        assertEquals("Cho tôi xin chút nước được không?", water.gloss?.examples?.single()?.translation)
        // Asking for zh glosses returns the Chinese meaning of the same card.
        assertEquals(listOf("水"), lan.words.fetchCards("zh")[1].gloss?.meanings)
        // There is no ko gloss for water, so the card comes back with a null gloss rather than
        // failing.
        assertNull(lan.words.fetchCards("ko")[1].gloss)
        // Freshly added cards are New and were not shared by a partner.
        assertTrue(cards.all { it.isNew && it.sharedBy == null })
    }

    @Test
    fun aWordIsAddedOnceThenNotedAndDeleted() = runBlocking {
        val lan = person("Lan")
        lan.words.addWord(term("en", "home"), null)
        // A second add of the same term fails even with a different note.
        expectError("already_added") { lan.words.addWord(term("en", "home"), "again") }
        val card = lan.words.fetchCards("vi").single()
        lan.words.updateNote(card.id, "nhà của tôi")
        assertEquals("nhà của tôi", lan.words.fetchCards("vi").single().note)
        // Passing null clears the note.
        lan.words.updateNote(card.id, null)
        assertNull(lan.words.fetchCards("vi").single().note)
        lan.words.deleteWord(card.id)
        assertTrue(lan.words.fetchCards("vi").isEmpty())
    }

    @Test
    fun enrichLooksWordsUpInTheDictionary() = runBlocking {
        val lan = person("Lan")
        val found = lan.words.enrich("Water", "en", "vi")
        // The lookup of "Water" with a capital letter still resolves to the lowercase term id.
        assertEquals(term("en", "water"), found.term.id)
        assertEquals(Gloss(listOf("nước"), found.gloss.examples), found.gloss)
        assertNull(found.translatedFrom)
        // A Vietnamese meaning typed while learning English finds the English word.
        val translated = lan.words.enrich("nuoc", "en", "vi")
        assertEquals("water", translated.term.text)
        assertEquals("nuoc", translated.translatedFrom)
        // Input that is not in the dictionary fails with not_a_word.
        expectError("not_a_word") { lan.words.enrich("qwxyzzy", "en", "vi") }
        // water exists, but there is no ko gloss for it, so the lookup fails with
        // enrichment_failed.
        expectError("enrichment_failed") { lan.words.enrich("water", "en", "ko") }
    }

    @Test
    fun nobodySeesOrChangesAnotherUsersRows() = runBlocking {
        val lan = person("Lan")
        val tom = person("Tom", native = "en", target = "vi")
        lan.words.addWord(term("en", "water"), "mine")
        val card = lan.words.fetchCards("vi").single()
        // The app updates and deletes cards by id alone; the server keeps them to their owner.
        tom.words.updateNote(card.id, "his")
        tom.words.deleteWord(card.id)
        assertEquals("mine", lan.words.fetchCards("vi").single().note)
        // A raw select as Tom returns none of Lan's saved words.
        assertTrue(tom.client.postgrest["user_words"].select().decodeList<JsonObject>().isEmpty())
        // The profiles table likewise yields only Tom's own row.
        assertEquals(listOf(tom.id), tom.client.postgrest["profiles"].select().decodeList<JsonObject>().map { it["id"]!!.jsonPrimitive.content })
        // Inserting a card for someone else is refused.
        val refused = runCatching {
            // Tom tries to insert a card owned by Lan.
            tom.client.postgrest["user_words"].insert(mapOf("term_id" to term("en", "eat"), "user_id" to lan.id))
        }.exceptionOrNull()
        assertNotNull(refused)
        // The refused insert left Lan with only her one card.
        assertEquals(1, lan.words.fetchCards("vi").size)
        // A server failure caused by an unknown term id comes out of mapErrors as an AppError.
        assertTrue(runCatching { mapErrors { tom.client.postgrest["user_words"].insert(mapOf("term_id" to "nope")) } }.exceptionOrNull() is AppError)
    }
}

package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.TestBackend
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.LearningLevel
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.domain.PendingReview
import com.lorvinor.wordmate.domain.Rating
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import stubs.supabase.seedId

/** A signed-in user of the Supabase stand-in, with the app's data services on their own client. */
class Person(val client: SupabaseClient) {
    val id: String = client.ownUserId()
    val account = SupabaseAccountService(client)
    val words = SupabaseWordsService(client)
    val study = SupabaseStudyService(client)
    val lessons = SupabaseLessonsService(client)
    val pairs = SupabasePairsService(client)
    val inbox = SupabaseInboxService(client)
    val voice = SupabaseVoiceService(client)
}

/** A new user, signed in with an e-mail code and onboarded (time zone UTC). */
fun person(name: String, native: String = "vi", target: String = "en", goal: Int = 5): Person = runBlocking {
    Person(TestBackend.signIn(TestBackend.email(name.lowercase()))).also {
        it.account.completeOnboarding(OnboardingDraft(name, native, target, LearningLevel.Beginner, goal), "UTC", "en")
    }
}

/** Two people paired through an invite of [a]'s that [b] accepted; returns the pair id. */
fun pair(a: Person, b: Person, type: PairType = PairType.Couple): String = runBlocking {
    b.pairs.acceptInvite(a.pairs.createInvite(type).code)
    a.pairs.fetchPairs(a.id).single { it.partner.id == b.id }.id
}

/** The id of a seed catalog term. */
fun term(lang: String, text: String): String = seedId("term:$lang:$text")

val today: String get() = LocalDate.now(ZoneOffset.UTC).toString()

/** Reviews [count] of the person's cards (adding a topic's words first) and syncs them. */
suspend fun Person.review(count: Int, topicSlug: String = "food", day: String = today): Set<String> {
    val lang = words.fetchLearningLanguages().single { it.isActive }.lang
    words.addTopicWords(words.fetchTopics(lang).single { it.slug == topicSlug }.id, 20)
    val reviews = words.fetchCards("en").take(count).map {
        PendingReview(userWordId = it.id, rating = Rating.Good, reviewedAt = Instant.now(), localDate = day, durationMs = 900)
    }
    return study.sync(reviews, emptyList())
}

/** Fails unless [block] fails with the server error [code]. */
suspend fun expectError(code: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: AppError) {
        assertEquals(AppError.Server(code), e)
        return
    }
    fail("expected the server error $code")
}

/**
 * Collects [changes] on [client] until its [channels] realtime channels are joined, runs
 * [action], and returns whether a change arrived within [waitMillis].
 */
suspend fun CoroutineScope.changeAfter(
    client: SupabaseClient, changes: Flow<Unit>, channels: Int = 1, waitMillis: Long = 5_000, action: suspend () -> Unit,
): Boolean {
    val seen = Channel<Unit>(Channel.UNLIMITED)
    val earlier = client.realtime.subscriptions.keys.toSet()
    val job = launch { changes.collect { seen.trySend(Unit) } }
    try {
        withTimeout(10_000) {
            while (client.realtime.subscriptions.count { (topic, channel) ->
                    topic !in earlier && channel.status.value == RealtimeChannel.Status.SUBSCRIBED
                } < channels
            ) delay(20)
        }
        action()
        return runCatching { withTimeout(waitMillis) { seen.receive() } }.isSuccess
    } finally {
        job.cancel()
    }
}

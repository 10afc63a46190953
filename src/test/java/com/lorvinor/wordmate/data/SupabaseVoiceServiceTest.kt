/*
 * Tests the voice service reached through person. It covers uploading and downloading recordings
 * by pair path, sending a check clip and a reply, the partner's verdict, inboxes, the voices for a
 * word, and deletion, plus the limits on anyone outside the pair. Consent must come first, and a
 * recording must be uploaded to voicePath(pairId, clipId) before send can refer to it by that id.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.VoiceKind
import com.lorvinor.wordmate.domain.VoiceVerdict
import com.lorvinor.wordmate.domain.voicePath
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SupabaseVoiceServiceTest {
    /**
     * These are built once per test instance, so each test gets its own pair.
     */
    private val lan = person("Lan")
    private val tom = person("Tom", native = "en", target = "vi")
    private val pairId = pair(lan, tom)
    private val water = term("en", "water")

    @Test
    fun aCheckClipIsHeardJudgedAndDeleted() = runBlocking {
        val clipId = UUID.randomUUID().toString()
        // Fills the recording with a byte pattern so the download can be compared byte for byte.
        val recording = ByteArray(2048) { it.toByte() }
        // send is refused without consent, then without an upload, then with a 300 ms duration;
        // 1500 ms is accepted.
        expectError("voice_consent_required") { lan.voice.send(clipId, pairId, water, VoiceKind.Check, 1500) }
        lan.voice.consent()
        expectError("voice_upload_missing") { lan.voice.send(clipId, pairId, water, VoiceKind.Check, 1500) }
        lan.voice.upload(recording, voicePath(pairId, clipId))
        expectError("invalid_duration") { lan.voice.send(clipId, pairId, water, VoiceKind.Check, 300) }
        lan.voice.send(clipId, pairId, water, VoiceKind.Check, 1500, message = "How is this?")

        // Tom sees the clip with no verdict yet, at the same pair path it was uploaded to.
        val heard = tom.voice.inbox("en").single()
        assertEquals(listOf<Any?>(clipId, lan.id, "Lan", "Tom", "water", "How is this?", null), listOf(heard.id, heard.fromUser, heard.fromName, heard.toName, heard.termText, heard.message, heard.verdict))
        assertEquals(voicePath(pairId, clipId), heard.path)
        assertArrayEquals(recording, tom.voice.download(heard.path))

        // Tom answers with his own reading, then his verdict.
        val replyId = UUID.randomUUID().toString()
        tom.voice.consent()
        tom.voice.upload(ByteArray(512) { 7 }, voicePath(pairId, replyId))
        // The reply names the clip as its parent. After Tom's verdict, Lan cannot react to her own
        // clip, and the clip leaves Tom's inbox.
        tom.voice.send(replyId, pairId, water, VoiceKind.Reply, 2000, parentId = clipId)
        tom.voice.react(clipId, VoiceVerdict.Good)
        expectError("voice_not_found") { lan.voice.react(clipId, VoiceVerdict.Again) }
        assertTrue(tom.voice.inbox("en").isEmpty())

        val result = lan.voice.inbox("vi").single()
        // Lan's result carries the verdict, the reply's path and duration, and the word's meanings
        // in Vietnamese.
        assertEquals(listOf<Any?>(VoiceVerdict.Good, voicePath(pairId, replyId), 2000, listOf("nước")), listOf(result.verdict, result.replyPath, result.replyDurationMs, result.meanings))
        val voices = lan.voice.wordVoices(water)
        // wordVoices lists the reply before the clip.
        assertEquals(listOf(replyId to VoiceKind.Reply, clipId to VoiceKind.Check), voices.map { it.id to it.kind })
        assertEquals("Tom", voices[0].partnerName)
        // Marking the result seen clears it from Lan's inbox.
        lan.voice.seenResult(clipId)
        assertTrue(lan.voice.inbox("vi").isEmpty())

        // Only the sender may delete the clip. Deleting it keeps Tom's reply but removes the
        // recording, so a download now fails with an AppError.
        expectError("voice_not_found") { tom.voice.delete(clipId) }
        lan.voice.delete(clipId)
        assertEquals(listOf(replyId), lan.voice.wordVoices(water).map { it.id })
        assertTrue(runCatching { tom.voice.download(heard.path) }.exceptionOrNull() is AppError)
    }

    @Test
    fun onlyThePairsMembersReachItsRecordings() = runBlocking {
        val clipId = UUID.randomUUID().toString()
        lan.voice.upload(ByteArray(16), voicePath(pairId, clipId))
        val mai = person("Mai")
        // Mai, who is outside the pair, can neither read nor write under the pair's path.
        assertTrue(runCatching { mai.voice.download(voicePath(pairId, clipId)) }.exceptionOrNull() is AppError)
        assertTrue(runCatching { mai.voice.upload(ByteArray(16), voicePath(pairId, UUID.randomUUID().toString())) }.exceptionOrNull() is AppError)
        // An object name is written once.
        assertTrue(runCatching { tom.voice.upload(ByteArray(16), voicePath(pairId, clipId)) }.exceptionOrNull() is AppError)
        mai.voice.consent()
        // Even with consent, a send from someone outside the pair is refused as pair_not_found.
        expectError("pair_not_found") { mai.voice.send(clipId, pairId, water, VoiceKind.Check, 1500) }
    }
}

/*
 * Implements VoiceService with fixed sample data and keeps no state between calls, so call order
 * does not matter. The write methods return at once without effect, and download always throws
 * AppError.Unknown. inbox and wordVoices build new lists on each call, with timestamps offset from
 * the current time.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.VoiceInboxItem
import com.lorvinor.wordmate.domain.VoiceKind
import com.lorvinor.wordmate.domain.VoiceService
import com.lorvinor.wordmate.domain.VoiceVerdict
import com.lorvinor.wordmate.domain.WordVoice
import com.lorvinor.wordmate.domain.voicePath
import java.time.Instant

/** Voice service returning fixed sample data for previews; writes do nothing. */
object PreviewVoiceService : VoiceService {
    /**
     * This is a getter, so it reads sampleProfile.id on every access. The v2 inbox item and the w2
     * word voice carry this id where the other entries carry a partner id.
     */
    private val me: String get() = sampleProfile.id
    override suspend fun consent() {}
    override suspend fun upload(data: ByteArray, path: String) {}
    /**
     * Any caller that fetches audio here always gets its error path.
     */
    override suspend fun download(path: String): ByteArray = throw AppError.Unknown
    override suspend fun send(
        id: String, pairId: String, termId: String, kind: VoiceKind,
        durationMs: Int, parentId: String?, shareId: String?, message: String?,
    ) {}
    override suspend fun react(id: String, verdict: VoiceVerdict) {}
    override suspend fun seenResult(id: String) {}
    override suspend fun delete(id: String) {}
    /**
     * Instant.now() is evaluated on every call, so v1 stays 300 seconds old and v2 stays one hour
     * old relative to each request. explainLang is ignored.
     */
    override suspend fun inbox(explainLang: String): List<VoiceInboxItem> = listOf(
        VoiceInboxItem("v1", "pair-lan", "lan", "Lan", "Minh Anh",
            voicePath("pair-lan", "v1"), 1_800,
            "Mình đọc vậy đúng chưa? 🙈", null,
            Instant.now().minusSeconds(300), "t-camon",
            "vi", "cảm ơn", null, listOf("thank you")),
        VoiceInboxItem("v2", "pair-tom", me, "Minh Anh", "Tom",
            voicePath("pair-tom", "v2"), 1_400, null,
            VoiceVerdict.Close,
            Instant.now().minusSeconds(3600), "t-borrow",
            "en", "borrow", "/ˈbɑːr.oʊ/",
            listOf("mượn"), voicePath("pair-tom", "v3"), 1_200),
    )

    /**
     * termId is ignored, so every term shows the same two voices.
     */
    override suspend fun wordVoices(termId: String): List<WordVoice> = listOf(
        WordVoice("w1", VoiceKind.Share, "tom", "Tom", "p1", 1_300, null, Instant.now()),
        WordVoice("w2", VoiceKind.Check, me, "Tom", "p2", 1_500, VoiceVerdict.Close,
            Instant.now().minusSeconds(60)),
    )
}

package com.lorvinor.wordmate.domain

/**
 * A do-nothing [VoiceService]: uploads, sends, reactions and downloads fail with
 * [AppError.Unknown]; the reads are empty, and consent, seen and delete are no-ops.
 */
object NoVoiceService : VoiceService {
    /**
     * Consent needs nothing stored here, so it returns without error.
     */
    override suspend fun consent(): Unit = Unit

    /**
     * Writes fail rather than return, so callers see an error instead of assuming audio was
     * stored.
     */
    override suspend fun upload(data: ByteArray, path: String): Unit = throw AppError.Unknown

    override suspend fun send(
        id: String,
        pairId: String,
        termId: String,
        kind: VoiceKind,
        durationMs: Int,
        parentId: String?,
        shareId: String?,
        message: String?,
    ): Unit = throw AppError.Unknown

    override suspend fun react(id: String, verdict: VoiceVerdict): Unit = throw AppError.Unknown

    /**
     * Marking seen and deleting have nothing to act on, so they simply return.
     */
    override suspend fun seenResult(id: String) = Unit

    override suspend fun delete(id: String) = Unit

    override suspend fun inbox(explainLang: String) = emptyList<VoiceInboxItem>()

    override suspend fun wordVoices(termId: String) = emptyList<WordVoice>()

    override suspend fun download(path: String): ByteArray = throw AppError.Unknown
}

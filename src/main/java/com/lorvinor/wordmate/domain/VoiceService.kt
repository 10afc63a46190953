package com.lorvinor.wordmate.domain

/**
 * Clip bytes move only through upload and download, keyed by a storage path such as one from
 * voicePath; send takes no bytes, only ids, kind and a duration in milliseconds.
 */
interface VoiceService {
    /** The clips recorded on the term [termId]. */
    suspend fun wordVoices(termId: String): List<WordVoice>

    /** Upload the recorded [data] to storage at [path]. */
    suspend fun upload(data: ByteArray, path: String)

    /**
     * Create the clip [id] of [kind] for [termId] in the pair [pairId].
     * [parentId], [shareId] and [message] are optional.
     */
    suspend fun send(
        id: String,
        pairId: String,
        termId: String,
        kind: VoiceKind,
        durationMs: Int,
        parentId: String? = null,
        shareId: String? = null,
        message: String? = null,
    )

    /** Record how I judged the clip [id]. */
    suspend fun react(id: String, verdict: VoiceVerdict)

    /** My voice inbox, with explanations in [explainLang]. */
    suspend fun inbox(explainLang: String): List<VoiceInboxItem>

    /** Delete one of my clips. */
    suspend fun delete(id: String)

    /** Fetch a stored clip's bytes by its storage [path]. */
    suspend fun download(path: String): ByteArray

    /** Mark the result of the clip [id] as seen. */
    suspend fun seenResult(id: String)

    /** Record voice-feature consent. */
    suspend fun consent()
}

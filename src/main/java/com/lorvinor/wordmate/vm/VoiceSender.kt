package com.lorvinor.wordmate.vm

import com.lorvinor.wordmate.domain.VoiceKind
import com.lorvinor.wordmate.domain.VoiceService
import com.lorvinor.wordmate.domain.voicePath
import com.lorvinor.wordmate.ui.voice.Recording
import java.util.UUID

/**
 * Coordinates sending a voice clip: make a sendId, read the audio bytes, upload them to storage,
 * send, and return the sendId.
 */
class VoiceSender(private val service: VoiceService) {
    suspend fun send(
        recording: Recording,
        pairId: String,
        termId: String,
        kind: VoiceKind,
        parentId: String? = null,
        shareId: String? = null,
        message: String? = null,
    ): String {
        // One id names both the storage path and the sent message, and is returned to the caller.
        val sendId = UUID.randomUUID().toString()
        val bytes = recording.file.readBytes()
        val path = voicePath(pairId, sendId)
        // Upload runs before send; if it throws, nothing is sent.
        service.upload(bytes, path)
        service.send(
            sendId, pairId, termId, kind,
            recording.durationMs, parentId,
            shareId, message,
        )
        return sendId
    }
}

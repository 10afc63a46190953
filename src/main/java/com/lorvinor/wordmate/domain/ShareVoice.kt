package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A voice memo attached to a share. The sound binary is stored at [path]. */
@Serializable
data class ShareVoice(
    val id: String,
    @SerialName("pair_id") val pairId: String,
    @SerialName("duration_ms") val durationMs: Int,
) {
    /**
     * Has no backing field, so serialization skips it; rebuilt from pairId and id.
     */
    val path: String get() = voicePath(pairId, id)
}

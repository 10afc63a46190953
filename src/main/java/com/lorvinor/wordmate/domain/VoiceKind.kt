package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A clip's role. Wire form = lowercase name. */
@Serializable
enum class VoiceKind {
    @SerialName("check") Check,
    @SerialName("reply") Reply,
    @SerialName("share") Share;

    val value: String get() = name.lowercase()
}

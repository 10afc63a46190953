/*
 * Defines the three voice-exercise verdicts, each carrying a display emoji.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Voice-exercise verdict. JSON values are `good`/`close`/`again`.
@Serializable
public enum class VoiceVerdict(public val emoji: String) {
    @SerialName("good") Good("👍"),
    @SerialName("close") Close("👌"),
    @SerialName("again") Again("🔁");

    /**
     * Lowercases the constant name, so Close gives "close", matching its SerialName.
     */
    public val value: String get() = name.lowercase()
}

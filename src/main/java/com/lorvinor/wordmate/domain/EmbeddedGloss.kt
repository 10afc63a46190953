/*
 * Serializable gloss holding meanings in one explanation language, with optional examples.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding reads key explain_lang; absent examples become an empty list.
 */
@Serializable
data class EmbeddedGloss(
    @SerialName("explain_lang") val explainLang: String,
    val meanings: List<String>,
    val examples: List<Example> = emptyList()
)

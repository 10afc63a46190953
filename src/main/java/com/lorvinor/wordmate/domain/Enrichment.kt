/*
 * Serializable record pairing a Term with its Gloss, plus a cached flag and an optional source
 * string.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, missing cached and translated_from fields fall back to false and null.
 */
@Serializable
data class Enrichment(
    val term: Term,
    val gloss: Gloss,
    val cached: Boolean = false,
    @SerialName("translated_from") val translatedFrom: String? = null,
)

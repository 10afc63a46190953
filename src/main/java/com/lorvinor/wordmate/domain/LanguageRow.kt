package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A language entry with its active flag. */
@Serializable
data class LanguageRow(
    val lang: String,
    @SerialName("is_active") val isActive: Boolean,
)

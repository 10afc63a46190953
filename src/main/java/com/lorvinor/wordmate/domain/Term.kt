/*
 * Serializable term record; "freq_rank" maps to freqRank, and omitted optional fields decode as
 * null.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Term(
    val id: String,
    val lang: String,
    val text: String,
    val pos: String? = null,
    val pronunciation: String? = null,
    @SerialName("freq_rank") val freqRank: Int? = null,
)

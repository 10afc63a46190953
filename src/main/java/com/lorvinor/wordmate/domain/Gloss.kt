package com.lorvinor.wordmate.domain

import kotlinx.serialization.Serializable

/**
 * An explanation of a term: its meanings plus example usages.
 *
 * [meanings] is required when decoding; [examples] defaults to an empty list
 * and is left out of the encoded form while it is empty.
 */
@Serializable
data class Gloss(
    val meanings: List<String>,
    val examples: List<Example> = emptyList(),
)

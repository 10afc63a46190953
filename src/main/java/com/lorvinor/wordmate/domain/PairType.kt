/*
 * Pair kinds, serialized as the lowercase names "couple" and "friend".
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PairType {
    @SerialName("couple") Couple,
    @SerialName("friend") Friend,
}

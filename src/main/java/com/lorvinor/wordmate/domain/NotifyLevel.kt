package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How much a user lets us notify them. The wire value is the lowercase string, which is
 * also the serial name.
 */
@Serializable
enum class NotifyLevel(val wire: String) {
    /**
     * Keep [wire] and the serial name identical so both encodings agree.
     */
    @SerialName("all") All("all"),
    @SerialName("important") Important("important"),
    @SerialName("off") Off("off"),
}

package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How much detail a share carries; [wire] is its serialized name. */
@Serializable
enum class ShareLevel(val wire: String) {
    /**
     * Keep wire and the SerialName the same.
     */
    @SerialName("detail") Detail("detail"),
    @SerialName("summary") Summary("summary"),
}

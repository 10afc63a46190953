package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Who sent a share — display name only; `display_name` on the wire. */
@Serializable
data class Sender(@SerialName("display_name") val displayName: String)

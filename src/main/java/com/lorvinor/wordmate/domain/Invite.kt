/*
 * Holds an invite code and its expiry, with expires_at read and written through InstantSerializer.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Invite(val code: String, @Serializable(with = InstantSerializer::class) @SerialName("expires_at") val expiresAt: Instant)

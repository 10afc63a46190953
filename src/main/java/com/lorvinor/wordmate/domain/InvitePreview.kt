package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Preview of an invite code and its inviter. */
@Serializable
data class InvitePreview(
    val code: String,
    val type: PairType,
    @SerialName("inviter_name") val inviterName: String,
    @SerialName("inviter_native_lang") val inviterNativeLang: String? = null,
    @SerialName("inviter_target_lang") val inviterTargetLang: String? = null,
)

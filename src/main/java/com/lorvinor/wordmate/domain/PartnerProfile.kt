/*
 * Deserializes a partner row fetched with the SELECT column list, nested language rows included,
 * and derives target languages and an avatar initial from it.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A partner's profile as fetched with the [SELECT] column list.
 */
@Serializable
data class PartnerProfile(
    val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("native_lang") val nativeLang: String? = null,
    val timezone: String = "UTC",
    @SerialName("user_languages") val languages: List<LanguageRow> = emptyList(),
) {
    /**
     * Null when no language row is active; with several active rows, the first one wins.
     */
    val targetLang: String? get() = languages.firstOrNull { it.isActive }?.lang
    /** Target languages, active first. */
    val targetLangs: List<String> get() = languages.sortedByDescending { it.isActive }.map { it.lang }
    /**
     * Falls back to "?" when the display name is empty.
     */
    val initial: String get() = displayName.firstOrNull()?.uppercase() ?: "?"

    companion object {
        const val SELECT = "id, display_name, native_lang, timezone, user_languages(lang, is_active)"
    }
}

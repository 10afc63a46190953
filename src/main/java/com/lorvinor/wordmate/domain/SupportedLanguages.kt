package com.lorvinor.wordmate.domain

import java.util.Locale

object SupportedLanguages {
    val all: List<String> = listOf("vi", "en", "ko", "ja", "zh", "fr", "es", "de", "th", "id")

    private val flags = mapOf(
        "vi" to "🇻🇳", "en" to "🇬🇧", "ko" to "🇰🇷", "ja" to "🇯🇵", "zh" to "🇨🇳",
        "fr" to "🇫🇷", "es" to "🇪🇸", "de" to "🇩🇪", "th" to "🇹🇭", "id" to "🇮🇩",
    )

    /** Languages that have a dictionary. */
    val withDictionary: Set<String> = setOf("en", "vi", "zh")

    /**
     * Codes without a flag get a globe, so callers never receive an empty string.
     */
    fun flag(code: String): String = flags[code] ?: "🌐"

    fun endonym(code: String): String {
        val locale = Locale.forLanguageTag(code)
        // The name is written in the language itself. An unknown code gives an empty name, so the
        // raw code is shown instead.
        val name = locale.getDisplayLanguage(locale).ifEmpty { code }
        return name.replaceFirstChar { it.titlecase(locale) }
    }

    /**
     * Language name for mid-sentence use (e.g. "Nghĩa tiếng Nhật"): in Vietnamese the
     * first letter is lowercased, otherwise it is the same as [displayName].
     */
    fun inlineName(code: String, locale: Locale = Locale.getDefault()): String {
        val name = displayName(code, locale)
        return if (locale.language == "vi" && name.isNotEmpty()) {
            // Only the first character is lowercased, so the rest of the name stays as the locale
            // wrote it.
            name[0].lowercase(locale) + name.substring(1)
        } else name
    }

    /**
     * Unlike endonym, this names the language in the viewer's locale.
     */
    fun displayName(code: String, locale: Locale = Locale.getDefault()): String {
        val target = Locale.forLanguageTag(code)
        val name = target.getDisplayLanguage(locale).ifEmpty { code }
        return name.replaceFirstChar { it.titlecase(locale) }
    }
}

/*
 * Turns raw client settings into a SupabaseConfig or a typed ConfigError. from checks presence,
 * then the URL, then the key prefix, so a blank URL reports Missing rather than InvalidUrl. An OTP
 * length outside the allowed range is replaced, not rejected.
 */
package com.lorvinor.wordmate.domain

import java.net.URI

/** Client connection settings; [Companion.from] validates them. */
data class SupabaseConfig(
    val url: String,            // https URL with a host
    val publishableKey: String, // sb_publishable_…
    val otpLength: Int = 6,
) {
    companion object {
        fun from(url: String?, publishableKey: String?, otpLength: Int = 6): SupabaseConfig {
            if (url.isNullOrBlank()) throw ConfigError.Missing("supabase.url")
            if (publishableKey.isNullOrBlank()) throw ConfigError.Missing("supabase.publishableKey")
            val u = runCatching { URI(url) }.getOrNull()
            // The require message block throws the ConfigError itself, so callers get InvalidUrl
            // instead of a plain IllegalArgumentException. A URL that fails to parse gives null
            // here and fails the same way.
            require(u?.scheme == "https" && !u.host.isNullOrBlank()) { throw ConfigError.InvalidUrl(url) }
            require(publishableKey.startsWith("sb_publishable_")) { throw ConfigError.NotAPublishableKey }
            // Only a length in 6..10 is honored; anything else falls back to 6.
            val otp = if (otpLength in 6..10) otpLength else 6
            return SupabaseConfig(url, publishableKey, otp)
        }
    }

    /** Typed configuration errors. */
    sealed class ConfigError(message: String) : IllegalArgumentException(message) {
        class Missing(val field: String) : ConfigError("missing $field")
        class InvalidUrl(val value: String) : ConfigError("invalid Supabase URL: $value")
        object NotAPublishableKey : ConfigError("expected a sb_publishable_ key")
    }
}

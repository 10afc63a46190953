package com.lorvinor.wordmate.domain

/** Closed error model. Any raw message falling out is mapped to generic. */
sealed class AppError : Exception() {
    // Client-validation
    object InvalidEmail : AppError()
    /**
     * Like InvalidEmail, this is raised by client-side checks, not by the server.
     */
    object InvalidCode : AppError()
    object RateLimited : AppError()
    // Transport
    object Network : AppError()
    // Server `error` code (snake)
    data class Server(val code: String) : AppError()
    /**
     * Used for failures that fit no other case; it shows the same generic message as an
     * unrecognized server code.
     */
    object Unknown : AppError()

    /** Localized message key (only known codes, never the raw message). */
    val messageKey: String
        get() = when (this) {
            InvalidEmail -> "error_invalid_email"
            InvalidCode -> "error_invalid_code"
            RateLimited -> "error_rate_limited"
            Network -> "error_network"
            is Server -> if (code in KNOWN_SERVER_CODES) "error_$code" else "error_generic"
            Unknown -> "error_generic"
        }

    /**
     * Each code here needs a matching error_<code> string. A server code missing from this set
     * falls back to error_generic, so raw server text is never shown.
     */
    private companion object {
        /** Known server codes that have a localized message string. */
        val KNOWN_SERVER_CODES = setOf(
            "display_name_required", "target_equals_native", "invalid_timezone",
            "not_a_word", "enrichment_failed", "already_added",
            "invite_not_found", "invite_used", "invite_expired",
            "own_invite", "already_paired", "too_many_pairs",
            "pair_not_found", "wrong_language", "already_has_word",
            "already_sent", "share_not_found", "challenge_pending",
            "not_enough_words", "challenge_not_found", "too_few_questions",
            "voice_limit", "voice_not_found", "voice_upload_missing",
            "invalid_duration", "voice_consent_required", "invalid_question",
        )
    }
}

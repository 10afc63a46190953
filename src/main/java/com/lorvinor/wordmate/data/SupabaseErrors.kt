package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.AppError
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.exception.PostgrestRestException

// The signed-in user's id; no session means "not_authenticated".
fun SupabaseClient.ownUserId(): String =
    auth.currentUserOrNull()?.id ?: throw AppError.Server("not_authenticated")

/**
 * Picks the machine-readable `code` out of a function's JSON error envelope.
 */
private val functionErrorCode = Regex("\"code\"\\s*:\\s*\"([a-z_]+)\"")

/**
 * Maps Supabase failures onto resource-keyed [AppError]s. Known causes get localized copy;
 * anything else surfaces the server's own reason when it looks like a machine code.
 */
fun appErrorFor(error: String, message: String, status: Int): AppError {
    // A matched envelope code wins and is returned as is, even when the wording below would match
    // something else.
    functionErrorCode.find(error)?.let { match ->
        val code = match.groupValues[1]
        // HTTP status counts as much as the envelope's own code.
        if (code == "rate_limited" || status == 429) return AppError.RateLimited
        return AppError.Server(code)
    }
    // Rules are checked in order on error and message together, lowercased, so a rate match beats
    // a token match.
    val reason = "$error $message".lowercase()
    return when {
        // HTTP status too: a bare 429 carries no wording to match.
        status == 429 || "rate" in reason || "security purposes" in reason -> AppError.RateLimited
        "otp" in reason || "token" in reason || "expired" in reason -> AppError.InvalidCode
        // Only show a machine reason from a 4xx, and only when it looks like one
        // (`send_disabled`, `rate_limited`); anything else stays `unknown`.
        status in 400..499 && error.matches(Regex("^[a-z_]+$")) -> AppError.Server(error)
        else -> AppError.Unknown
    }
}

/**
 * Runs [body], turning every Supabase failure into an [AppError].
 *
 * [PostgrestRestException] extends [RestException], so the specific catch has to come first.
 * A uniqueness violation (23505) becomes `already_added`.
 */
suspend fun <T> mapErrors(body: suspend () -> T): T = try {
    // Other exceptions, including an AppError thrown by body, pass through unchanged.
    body()
} catch (e: PostgrestRestException) {
    // 23505 is PostgreSQL's unique_violation SQLSTATE; any other failure passes the server's error
    // text on as the key.
    if (e.code == "23505") throw AppError.Server("already_added") else throw AppError.Server(e.error)
} catch (e: RestException) {
    // A missing description counts as empty, leaving error and status to decide.
    throw appErrorFor(e.error, e.description ?: "", e.statusCode)
} catch (e: HttpRequestException) {
    // A request that got no HTTP response has no status or envelope to classify.
    throw AppError.Network
}

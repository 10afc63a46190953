// Part of the stand-in for the app's Supabase backend: a plain sign-in service in place of
// Supabase Auth (/auth/v1). E-mail codes are printed on the console (and readable by tests), never
// mailed; sessions carry HS256-signed JWTs and rotating refresh tokens.
package stubs.supabase

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Auth(private val server: StubServer) {
    private class User(val id: String, val email: String, val createdAt: Instant) {
        var confirmedAt: Instant? = null
        var lastSignInAt: Instant? = null
    }

    private class Code(val code: String, val expiresAt: Instant)

    private val secret = randomToken(32).toByteArray()
    private val users = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, Code>()
    /** Session id -> user id. */
    private val sessions = mutableMapOf<String, String>()
    /** Refresh token -> session id. */
    private val refreshTokens = mutableMapOf<String, String>()

    fun codeFor(email: String): String? = server.store.tx { codes[email.trim().lowercase()]?.code }

    /** POST /otp: issues a fresh single-use code, creating the account (and its profile) if asked. */
    fun sendCode(body: JsonObject) = server.store.tx {
        val email = body.text("email")?.trim()?.lowercase()
        if (email == null || !EMAIL.matches(email)) throw authError(400, "validation_failed", "Unable to validate email address: invalid format")
        if (users.values.none { it.email == email }) {
            if (body["create_user"]?.jsonPrimitive?.content == "false") throw authError(422, "otp_disabled", "Signups not allowed for otp")
            val user = User(uuid(), email, now())
            users[user.id] = user
            newProfile(user.id)
        }
        val code = randomDigits(server.otpLength)
        codes[email] = Code(code, now().plus(CODE_LIFETIME))
        println("[supabase stand-in] sign-in code for $email: $code")
    }

    /** POST /verify: a right, unused, unexpired code answers a new session. */
    fun verify(body: JsonObject): JsonObject = server.store.tx {
        val email = body.text("email")?.trim()?.lowercase()
        val issued = email?.let(codes::get)
        if (issued == null || issued.code != body.text("token") || issued.expiresAt < now()) {
            throw authError(403, "otp_expired", "Token has expired or is invalid")
        }
        codes.remove(email)
        val user = users.values.first { it.email == email }
        user.confirmedAt = user.confirmedAt ?: now()
        user.lastSignInAt = now()
        val sessionId = uuid()
        sessions[sessionId] = user.id
        session(user, sessionId)
    }

    /** POST /token?grant_type=refresh_token: rotates the refresh token of a live session. */
    fun token(grantType: String?, body: JsonObject): JsonObject = server.store.tx {
        if (grantType != "refresh_token") throw authError(400, "unsupported_grant_type", "Unsupported grant type")
        val sessionId = refreshTokens.remove(body.text("refresh_token"))
        val user = sessionId?.let(sessions::get)?.let(users::get)
            ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        session(user, sessionId)
    }

    /** POST /logout: ends this session (local), every session of the user (global) or the others. */
    fun signOut(token: String?, scope: String) = server.store.tx {
        val claims = token?.let(::claims) ?: throw authError(401, "bad_jwt", "invalid JWT")
        val current = claims.text("session_id")
        val ended = when (scope) {
            "local" -> setOf(current)
            "others" -> sessions.filter { it.value == claims.text("sub") && it.key != current }.keys
            else -> sessions.filter { it.value == claims.text("sub") }.keys
        }
        ended.forEach(sessions::remove)
        refreshTokens.values.removeAll { it in ended }
    }

    fun userJson(token: String?): JsonObject = server.store.tx {
        val uid = userOf(token) ?: throw authError(401, "no_authorization", "This endpoint requires a valid Bearer token")
        userInfo(users.getValue(uid))
    }

    /**
     * The signed-in user of a request: null for the publishable key (anonymous), the JWT's
     * subject for a live session's token, else a 401.
     */
    fun userOf(token: String?): String? = server.store.tx {
        if (token == null || token == server.key) return@tx null
        val claims = claims(token) ?: throw ApiError(401, jwtError("JWT expired or invalid"))
        val uid = claims.text("sub")
        if (uid == null || sessions[claims.text("session_id")] != uid || uid !in users) {
            throw ApiError(401, jwtError("JWT session ended"))
        }
        uid
    }

    /** Removes an account with its sessions (its data is deleted by the delete-account function). */
    fun deleteUser(uid: String) = server.store.tx {
        val email = users.remove(uid)?.email
        codes.remove(email)
        val ended = sessions.filter { it.value == uid }.keys
        ended.forEach(sessions::remove)
        refreshTokens.values.removeAll { it in ended }
    }

    /** HS256 tokens for other parts of the stand-in (Storage's signed URLs). */
    fun sign(claims: JsonObject): String {
        val header = b64(obj("alg" to "HS256", "typ" to "JWT").toString().toByteArray())
        val payload = b64(claims.toString().toByteArray())
        return "$header.$payload.${b64(hmac("$header.$payload"))}"
    }

    /** The claims of a token this stand-in signed and that has not expired, else null. */
    fun claims(token: String): JsonObject? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val expected = b64(hmac("${parts[0]}.${parts[1]}"))
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching {
            Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.long ?: return null
        return claims.takeIf { Instant.ofEpochSecond(exp) > Instant.now() }
    }

    private fun session(user: User, sessionId: String): JsonObject {
        val issued = Instant.now().epochSecond
        val access = sign(
            obj(
                "sub" to user.id, "aud" to "authenticated", "role" to "authenticated", "email" to user.email,
                "session_id" to sessionId, "iat" to issued, "exp" to issued + ACCESS_SECONDS,
            ),
        )
        val refresh = randomToken(16)
        refreshTokens[refresh] = sessionId
        return obj(
            "access_token" to access, "token_type" to "bearer", "expires_in" to ACCESS_SECONDS,
            "refresh_token" to refresh, "user" to userInfo(user),
        )
    }

    private fun userInfo(user: User): JsonObject = obj(
        "id" to user.id, "aud" to "authenticated", "role" to "authenticated", "email" to user.email,
        "email_confirmed_at" to user.confirmedAt, "confirmed_at" to user.confirmedAt,
        "last_sign_in_at" to user.lastSignInAt, "created_at" to user.createdAt, "updated_at" to user.lastSignInAt,
        "app_metadata" to mapOf("provider" to "email", "providers" to listOf("email")),
        "user_metadata" to emptyMap<String, Any>(), "identities" to emptyList<Any>(), "is_anonymous" to false,
    )

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun authError(status: Int, code: String, message: String) =
        ApiError(status, obj("code" to status, "error_code" to code, "msg" to message))

    private fun jwtError(message: String) =
        obj("code" to "PGRST301", "message" to message, "details" to null, "hint" to null, "error_code" to "bad_jwt", "msg" to message)

    private companion object {
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val CODE_LIFETIME: Duration = Duration.ofHours(1)
        const val ACCESS_SECONDS = 3600L
    }
}

/** A string field of a JSON object, or null when absent or JSON null. */
fun JsonObject.text(key: String): String? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.takeUnless { it is kotlinx.serialization.json.JsonNull }?.content

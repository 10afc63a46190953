// A stand-in for the app's Supabase backend (Auth, PostgREST tables and RPCs, Edge Functions,
// Storage, Realtime), for runs and tests on this machine. It is not Supabase: one process serves
// the project URL's paths over HTTPS with a self-signed certificate made at start, keeps its data
// in memory and prints sign-in codes instead of mailing them.
package stubs.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.extensions.HashAlgorithm
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime

/** A failed request: its HTTP status and the JSON error body the client library parses. */
class ApiError(val status: Int, val body: JsonObject) : Exception(body.toString())

/** One running stand-in; [start] makes one, tests read [url], [key] and [codeFor]. */
class StubServer private constructor(requestedPort: Int, val otpLength: Int) {
    val key = "sb_publishable_stub_" + randomToken(12)
    val store = Store(Seed.load())
    val auth = Auth(this)
    val realtime = Realtime(this)
    private val rest = Rest(this)
    private val functions = Functions(this)
    private val storage = ObjectStorage(this)

    private val engine = embeddedServer(Netty, configure = {
        sslConnector(Tls.keyStore, Tls.ALIAS, { Tls.password.toCharArray() }, { Tls.password.toCharArray() }) {
            host = "127.0.0.1"
            port = requestedPort
        }
    }) { routes() }

    var port = 0
        private set
    val url: String get() = "https://127.0.0.1:$port"
    val trustStore: File get() = Tls.trustStore
    val trustStorePassword: String get() = Tls.password

    /** The last sign-in code issued to [email] and not yet used, or null. */
    fun codeFor(email: String): String? = auth.codeFor(email)

    /** Points the app (AppModule) and its HTTPS clients at this stand-in. */
    fun applySystemProperties() {
        System.setProperty("wordmate.supabase.url", url)
        System.setProperty("wordmate.supabase.key", key)
        System.setProperty("wordmate.supabase.otpLength", otpLength.toString())
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    fun stop() {
        realtime.closeAll()
        engine.stop(100, 2000)
    }

    private fun begin(): StubServer {
        engine.start(wait = false)
        port = runBlocking { engine.engine.resolvedConnectors().first().port }
        return this
    }

    private fun Application.routes() {
        install(WebSockets)
        routing {
            post("/auth/v1/otp") { call.guard { auth.sendCode(jsonBody()); respondJson(200, JsonObject(emptyMap())) } }
            post("/auth/v1/verify") { call.guard { respondJson(200, auth.verify(jsonBody())) } }
            post("/auth/v1/token") {
                call.guard { respondJson(200, auth.token(request.queryParameters["grant_type"], jsonBody())) }
            }
            post("/auth/v1/logout") {
                call.guard { auth.signOut(bearer(), request.queryParameters["scope"] ?: "global"); respondJson(204, null) }
            }
            get("/auth/v1/user") { call.guard { respondJson(200, auth.userJson(bearer())) } }

            post("/rest/v1/rpc/{name}") {
                call.guard {
                    val uid = auth.userOf(bearer())
                    val params = jsonBody()
                    respondJson(200, store.tx { rest.rpc(parameters["name"]!!, uid, params) })
                }
            }
            get("/rest/v1/{table}") {
                call.guard {
                    val uid = auth.userOf(bearer())
                    respondJson(200, store.tx { rest.select(parameters["table"]!!, request.queryParameters, uid) })
                }
            }
            post("/rest/v1/{table}") {
                call.guard {
                    val uid = auth.userOf(bearer())
                    val body = bodyText().let { if (it.isBlank()) JsonArray(emptyList()) else Json.parseToJsonElement(it) }
                    val rows = store.tx { rest.insert(parameters["table"]!!, request.queryParameters, body, uid) }
                    respondWritten(201, rows)
                }
            }
            patch("/rest/v1/{table}") {
                call.guard {
                    val uid = auth.userOf(bearer())
                    val body = jsonBody()
                    respondWritten(200, store.tx { rest.update(parameters["table"]!!, request.queryParameters, body, uid) })
                }
            }
            delete("/rest/v1/{table}") {
                call.guard {
                    val uid = auth.userOf(bearer())
                    respondWritten(200, store.tx { rest.delete(parameters["table"]!!, request.queryParameters, uid) })
                }
            }

            post("/functions/v1/{name}") {
                call.guard {
                    val uid = auth.userOf(bearer())
                    respondJson(200, functions.invoke(parameters["name"]!!, uid, jsonBody()))
                }
            }

            post("/storage/v1/object/sign/{bucket}/{path...}") {
                call.guard {
                    val uid = auth.userOf(bearer())
                    respondJson(200, storage.sign(parameters["bucket"]!!, objectPath(), uid, jsonBody()))
                }
            }
            get("/storage/v1/object/sign/{bucket}/{path...}") {
                call.guard(needKey = false) {
                    val stored = storage.download(parameters["bucket"]!!, objectPath(), request.queryParameters["token"])
                    respondBytes(stored.bytes, ContentType.parse(stored.contentType))
                }
            }
            post("/storage/v1/object/{bucket}/{path...}") {
                call.guard {
                    val uid = auth.userOf(bearer())
                    val bytes = receive<ByteArray>()
                    val type = request.headers["Content-Type"] ?: "application/octet-stream"
                    respondJson(200, storage.upload(parameters["bucket"]!!, objectPath(), uid, bytes, type))
                }
            }

            webSocket("/realtime/v1/websocket") {
                if (call.request.queryParameters["apikey"] != key) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Invalid API key"))
                    return@webSocket
                }
                val connection = realtime.open()
                val sender = launch { for (text in connection.outgoing) send(Frame.Text(text)) }
                try {
                    for (frame in incoming) if (frame is Frame.Text) realtime.receive(connection, frame.readText())
                } finally {
                    realtime.close(connection)
                    sender.cancel()
                }
            }
        }
    }

    /** Runs [block], answering an [ApiError] (or any failure) with its JSON error body. */
    private suspend fun ApplicationCall.guard(needKey: Boolean = true, block: suspend ApplicationCall.() -> Unit) {
        try {
            val given = request.headers["apikey"] ?: request.queryParameters["apikey"]
            if (needKey && given != key) throw ApiError(401, obj("message" to "Invalid API key"))
            block()
        } catch (e: ApiError) {
            respondJson(e.status, e.body)
        } catch (e: Exception) {
            e.printStackTrace()
            respondJson(500, obj("code" to "XX000", "message" to e.toString(), "details" to null, "hint" to null))
        }
    }

    companion object {
        /** Starts a stand-in on [port] (0 picks a free one) that issues codes of [otpLength] digits. */
        fun start(port: Int = 0, otpLength: Int = 8): StubServer = StubServer(port, otpLength).begin()
    }
}

/**
 * The self-signed certificate, made once per process for this machine's names. Robolectric's
 * sandboxes load this class again, so the first copy leaves its files in system properties, which
 * the whole process shares, and later copies reuse them: every client trusts every server.
 */
internal object Tls {
    const val ALIAS = "stub"
    val password: String = shared("password") { randomToken(16) }
    val keyStore: KeyStore = KeyStore.getInstance("PKCS12").apply {
        File(shared("keyStore") { saved("supabase-stub-key", build()) }).inputStream().use { load(it, password.toCharArray()) }
    }

    /** A trust store holding only that certificate, for the app's HTTPS clients. */
    val trustStore: File = File(shared("trustStore") {
        val trust = KeyStore.getInstance("PKCS12")
        trust.load(null, null)
        trust.setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS))
        saved("supabase-stub-trust", trust)
    })

    private fun build(): KeyStore = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        val made = buildKeyStore {
            certificate(ALIAS) {
                password = this@Tls.password
                hash = HashAlgorithm.SHA256
                keySizeInBits = 2048
                daysValid = 30
                domains = listOf("localhost")
                ipAddresses = listOf(java.net.InetAddress.getByName("127.0.0.1"))
            }
        }
        setEntry(ALIAS, made.getEntry(ALIAS, KeyStore.PasswordProtection(password.toCharArray())), KeyStore.PasswordProtection(password.toCharArray()))
    }

    private fun saved(name: String, store: KeyStore): String = File.createTempFile(name, ".p12").apply {
        deleteOnExit()
        outputStream().use { store.store(it, password.toCharArray()) }
    }.path

    private fun shared(key: String, make: () -> String): String = synchronized(System.getProperties()) {
        System.getProperty("stubs.tls.$key") ?: make().also { System.setProperty("stubs.tls.$key", it) }
    }
}

/** Runs the stand-in until the process ends: `main [port]`, port 54321 by default. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: 54321)
    println("Supabase stand-in at ${server.url}")
    println("  publishable key: ${server.key}")
    println("  OTP length: ${server.otpLength}")
    println("  trust store: ${server.trustStore} (password ${server.trustStorePassword}, PKCS12)")
    println("  app flags: -Dwordmate.supabase.url=${server.url} -Dwordmate.supabase.key=${server.key} " +
        "-Dwordmate.supabase.otpLength=${server.otpLength} -Djavax.net.ssl.trustStore=${server.trustStore} " +
        "-Djavax.net.ssl.trustStorePassword=${server.trustStorePassword} -Djavax.net.ssl.trustStoreType=PKCS12")
    println("Sign-in codes are printed below as they are issued.")
    Thread.currentThread().join()
}

// ---- request and response helpers -------------------------------------------------------------

internal suspend fun ApplicationCall.bodyText(): String = receive<ByteArray>().decodeToString()

/** The body as a JSON object; an empty body reads as `{}` (parameterless RPCs send none). */
internal suspend fun ApplicationCall.jsonBody(): JsonObject {
    val text = bodyText()
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
        ?: throw ApiError(400, obj("code" to "PGRST102", "message" to "Invalid JSON body", "details" to null, "hint" to null))
}

internal fun ApplicationCall.bearer(): String? = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()

private fun ApplicationCall.objectPath(): String = parameters.getAll("path")!!.joinToString("/")

/** Answers [body] as JSON, or 204 with no body when there is none. */
internal suspend fun ApplicationCall.respondJson(status: Int, body: JsonElement?) {
    if (body == null) respondText("", status = HttpStatusCode.NoContent)
    else respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
}

/** PostgREST writes: rows only when `Prefer: return=representation` asked for them. */
private suspend fun ApplicationCall.respondWritten(status: Int, rows: JsonArray) {
    val prefer = request.headers["Prefer"].orEmpty()
    if ("return=representation" in prefer) respondJson(status, rows)
    else respondText("", status = if (status == 201) HttpStatusCode.Created else HttpStatusCode.NoContent)
}

// ---- JSON and value helpers ----------------------------------------------------------------------

private val random = SecureRandom()

internal fun randomToken(bytes: Int): String =
    ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

internal fun randomDigits(length: Int): String = (1..length).joinToString("") { random.nextInt(10).toString() }

/** Kotlin row values to JSON: timestamps are ISO-8601 with an offset, as the app parses them. */
internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Instant -> JsonPrimitive(value.toString())
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> JsonPrimitive(value.toString())
}

/** JSON to plain Kotlin values: strings, Int/Long/Double, booleans, lists and maps. */
internal fun fromJson(element: JsonElement?): Any? = when (element) {
    null, JsonNull -> null
    is JsonPrimitive -> when {
        element.isString -> element.content
        element.booleanOrNull != null -> element.booleanOrNull
        else -> element.intOrNull ?: element.longOrNull ?: element.doubleOrNull
    }
    is JsonArray -> element.map(::fromJson)
    is JsonObject -> element.mapValues { fromJson(it.value) }
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to toJson(it.second) })

internal fun parseInstant(text: String): Instant = OffsetDateTime.parse(text).toInstant()

private var lastInstant = Instant.EPOCH

/** The current time, strictly increasing so that rows created one after another keep their order. */
@Synchronized
internal fun now(): Instant {
    val current = Instant.now()
    lastInstant = if (current > lastInstant) current else lastInstant.plusNanos(1000)
    return lastInstant
}

// The HttpServer in this test stands in for a Supabase project's REST (PostgREST) and Edge
// Functions endpoints: it answers every request with the status and body the test sets.
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.AppError
import com.sun.net.httpserver.HttpServer
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class SupabaseErrorsTest {
    /**
     * A new server is started before each test, on a port the OS picks.
     */
    private lateinit var server: HttpServer
    /**
     * The handler reads status and body on every request, so a test sets them before a call to
     * shape the next response.
     */
    private var status = 200
    private var body = "{}"

    @Before
    fun start() {
        // Port 0 lets the OS choose a free port, which client() reads back through
        // server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The content length is the byte count rather than the character count, so non-ASCII
            // bodies are framed correctly.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The port defaults to the fake server; passing another port points the client at an address
     * where nothing listens.
     */
    private fun client(port: Int = server.address.port) =
        createSupabaseClient("http://127.0.0.1:$port", "sb_publishable_test") {
            install(Postgrest)
            install(Functions)
        }

    /**
     * Returns the AppError a call throws, or null if it succeeds. Any other exception propagates
     * and fails the test.
     */
    private fun failure(call: suspend () -> Unit): AppError? =
        runBlocking { try { call(); null } catch (e: AppError) { e } }

    @Test
    fun serverReasonsMapToErrorKinds() {
        assertEquals(AppError.Server("invite_expired"), appErrorFor("""{"code":"invite_expired","message":"x"}""", "", 400))
        // A 429 status maps to RateLimited whatever the code is. A 400 carrying the
        // wait-before-retrying message is also RateLimited.
        assertEquals(AppError.RateLimited, appErrorFor("""{"code":"invite_expired"}""", "", 429))
        assertEquals(AppError.RateLimited, appErrorFor("over_email_send_rate_limit", "Email rate limit exceeded", 429))
        assertEquals(AppError.RateLimited, appErrorFor("", "For security purposes, you can only request this after 30 seconds.", 400))
        assertEquals(AppError.InvalidCode, appErrorFor("otp_expired", "Token has expired or is invalid", 403))
        assertEquals(AppError.Server("send_disabled"), appErrorFor("send_disabled", "Signups not allowed", 422))
        // A 500 is Unknown even when it carries a code that maps to a Server reason at 422.
        assertEquals(AppError.Unknown, appErrorFor("send_disabled", "", 500))
    }

    @Test
    fun messageKeysNameOnlyKnownCodes() {
        assertEquals("error_invite_expired", AppError.Server("invite_expired").messageKey)
        // A message that is not a known reason code falls back to the error_generic key.
        assertEquals("error_generic", AppError.Server("duplicate key value violates unique constraint").messageKey)
    }

    @Test
    fun mapErrorsTurnsClientFailuresIntoAppErrors() {
        val words = SupabaseWordsService(client())
        status = 409
        // A Postgres unique violation (23505) on addWord is reported as the already_added reason.
        body = """{"code":"23505","message":"duplicate key value violates unique constraint","details":null,"hint":null}"""
        assertEquals(AppError.Server("already_added"), failure { words.addWord("t1", null) })
        // An RPC that raises its reason as the exception message.
        status = 400
        body = """{"code":"P0001","message":"invite_expired","details":null,"hint":null}"""
        assertEquals(AppError.Server("invite_expired"), failure { SupabasePairsService(client()).acceptInvite("K7PX3M") })
        // An Edge Function's JSON error envelope.
        body = """{"error":"not a word","code":"not_a_word"}"""
        assertEquals(AppError.Server("not_a_word"), failure { words.enrich("xqz", "en", "vi") })
        // Binds a socket and closes it at once to get a port with nothing listening, so the call
        // fails to connect and maps to Network.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(AppError.Network, failure { SupabaseWordsService(client(closed)).addWord("t1", "note") })
    }
}

package com.lorvinor.wordmate

import com.lorvinor.wordmate.data.SupabaseAccountService
import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.runBlocking
import stubs.supabase.StubServer
import java.util.UUID
import java.util.prefs.Preferences

/** The Supabase stand-in, started once for the test JVM, and clients signed in as the app signs in. */
object TestBackend {
    val server: StubServer by lazy { StubServer.start().also { it.applySystemProperties() } }

    /** A fresh e-mail address, so each test has users of its own. */
    fun email(name: String = "user"): String = "$name-${UUID.randomUUID().toString().take(8)}@example.com"

    /** A client built as AppModule builds it, with no stored session. */
    fun client(): SupabaseClient {
        server
        forgetSessions()
        return AppModule.supabaseClient(AppModule.supabaseConfig())
    }

    /** A client signed in as [email] with the code the stand-in issued. */
    fun signIn(email: String = email()): SupabaseClient = client().also { client ->
        runBlocking {
            val account = SupabaseAccountService(client)
            account.sendCode(email)
            account.verify(email, server.codeFor(email)!!)
        }
    }

    /** supabase-kt keeps its session in the JVM's preferences; a new app start begins without one. */
    fun forgetSessions() {
        val root = Preferences.userRoot()
        root.childrenNames().forEach { root.node(it).removeNode() }
        root.keys().forEach { root.remove(it) }
        root.flush()
    }
}

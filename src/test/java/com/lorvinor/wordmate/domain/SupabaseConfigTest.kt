/*
 * Checks that the backend config rejects missing or malformed values, and that the app module
 * reads overrides from system properties and checks them the same way.
 */
package com.lorvinor.wordmate.domain

import com.lorvinor.wordmate.AppModule
import com.lorvinor.wordmate.domain.SupabaseConfig.ConfigError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SupabaseConfigTest {
    private val url = "https://project.example"
    private val key = "sb_publishable_test"

    @Test
    fun fromRejectsMissingOrMalformedValues() {
        // A blank URL counts as missing, and the error names the field.
        assertEquals("supabase.url", assertThrows(ConfigError.Missing::class.java) { SupabaseConfig.from(" ", key) }.field)
        assertEquals("supabase.publishableKey", assertThrows(ConfigError.Missing::class.java) { SupabaseConfig.from(url, null) }.field)
        // Plain http, a URL with no host, and text that is not a URL are all refused.
        assertThrows(ConfigError.InvalidUrl::class.java) { SupabaseConfig.from("http://project.example", key) }
        assertThrows(ConfigError.InvalidUrl::class.java) { SupabaseConfig.from("https:///no-host", key) }
        assertThrows(ConfigError.InvalidUrl::class.java) { SupabaseConfig.from("not a url", key) }
        // A key that is not in publishable form is refused.
        assertThrows(ConfigError.NotAPublishableKey::class.java) { SupabaseConfig.from(url, "eyJhbGciOiJIUzI1NiJ9") }
    }

    @Test
    fun otpLengthOutside6To10FallsBackTo6() {
        // 8 lies within 6..10 and is kept.
        assertEquals(SupabaseConfig(url, key, 8), SupabaseConfig.from(url, key, 8))
        // 12 lies outside 6..10 and falls back to 6.
        assertEquals(6, SupabaseConfig.from(url, key, 12).otpLength)
    }

    @Test
    fun appModuleTakesOverridesFromSystemPropertiesAndStillChecksThem() {
        val names = listOf("wordmate.supabase.url", "wordmate.supabase.key", "wordmate.supabase.otpLength")
        // The properties are global to the JVM, so finally clears them even when an assertion
        // fails.
        try {
            System.setProperty(names[0], url)
            System.setProperty(names[1], key)
            System.setProperty(names[2], "10")
            assertEquals(SupabaseConfig(url, key, 10), AppModule.supabaseConfig())
            // An override is still checked: a key that is not publishable fails.
            System.setProperty(names[1], "anon-key")
            assertThrows(ConfigError.NotAPublishableKey::class.java) { AppModule.supabaseConfig() }
        } finally {
            names.forEach(System::clearProperty)
        }
    }
}

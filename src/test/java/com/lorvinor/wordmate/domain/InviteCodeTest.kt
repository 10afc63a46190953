/*
 * Checks how invite codes are cleaned up and how they are read back out of app links and web
 * links.
 */
package com.lorvinor.wordmate.domain

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InviteCodeTest {

    @Test
    fun normalizeKeepsTheUnambiguousAlphabetOnly() {
        // Letters are upper-cased, separators are dropped, and the look-alike letters i, o and l
        // are removed: "ab-c 2i3o4l" becomes ABC234.
        assertEquals("ABC234", InviteCode.normalize("ab-c 2i3o4l"))
        // The 0 and 1 are dropped, and the result is the six characters K7PX3M.
        assertEquals("K7PX3M", InviteCode.normalize("K7PX3M01Z"))
        assertTrue(InviteCode.isComplete("K7PX3M"))
        // isComplete does not normalize, so lowercase input fails.
        assertFalse(InviteCode.isComplete("k7px3m"))
        assertFalse(InviteCode.isComplete("K7PX3"))
    }

    @Test
    fun fromUriReadsBothLinkFormsAndNothingElse() {
        assertEquals("K7PX3M", InviteCode.fromUri("wordmate", "invite", listOf("k7-px-3m")))
        assertEquals("K7PX3M", InviteCode.fromUri("https", "www.app.example", listOf("invite", "K7PX3M")))
        assertNull(InviteCode.fromUri("https", "other.example", listOf("invite", "K7PX3M")))
        // Only https is accepted for the web form.
        assertNull(InviteCode.fromUri("http", "app.example", listOf("invite", "K7PX3M")))
        assertNull(InviteCode.fromUri("https", "app.example", listOf("join", "K7PX3M")))
        // A code that is too short after normalizing gives null.
        assertNull(InviteCode.fromUri("wordmate", "invite", listOf("K7P")))
        val link = URI(InviteCode.link("K7PX3M"))
        // A link built by link() parses back to the same code.
        assertEquals("K7PX3M", InviteCode.fromUri(link.scheme, link.host, link.path.split('/').filter { it.isNotEmpty() }))
    }
}

package com.lorvinor.wordmate.domain

/** A cheap syntax check for an email address before a sign-in code is sent to it. */
object EmailAddress {
    /** local@domain.tld: one @, a dot in the domain, no spaces. */
    private val pattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    /** [email] comes already trimmed and lowercased; the server still has the last word. */
    fun isPlausible(email: String): Boolean = pattern.matches(email)
}

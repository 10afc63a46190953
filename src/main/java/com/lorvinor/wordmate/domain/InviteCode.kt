package com.lorvinor.wordmate.domain

/** 6-char invite codes over a confusion-free alphabet, and their deep-link form. */
object InviteCode {
    const val LENGTH = 6

    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // no I, L, O, 0, 1

    private val webHosts = setOf("app.example", "www.app.example")

    /** Keep valid-alphabet chars, uppercased, max [LENGTH]. */
    fun normalize(raw: String): String =
        raw.uppercase().filter { it in ALPHABET }.take(LENGTH)

    /**
     * Lowercase or separated input fails here even when normalize would turn it into a full code.
     */
    fun isComplete(code: String): Boolean = code == normalize(code) && code.length == LENGTH

    /**
     * Parse an incoming deep link: either `wordmate://invite/{code}` or
     * `https://{web host}/invite/{code}`.
     *
     * @param pathSegments the URI's path segments, e.g. ["invite", "ABC123"] for https://app.example/invite/ABC123.
     */
    fun fromUri(scheme: String?, host: String?, pathSegments: List<String>): String? {
        val raw = when {
            // The custom scheme carries "invite" as the host, so the code is the first path
            // segment.
            scheme == "wordmate" && host == "invite" -> pathSegments.firstOrNull()
            scheme == "https" && host in webHosts && pathSegments.firstOrNull() == "invite" -> pathSegments.getOrNull(1)
            else -> null
        }
        // Separators are dropped, so "ab-cd-ef" gives "ABCDEF"; shorter results yield null.
        val code = normalize(raw ?: return null)
        return code.takeIf { it.length == LENGTH }
    }

    fun link(code: String) = "https://app.example/invite/$code"
}

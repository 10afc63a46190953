/*
 * Pairs a user word id with the FsrsCard held for it.
 */
package com.lorvinor.wordmate.domain

data class PendingCard(val userWordId: String, val card: FsrsCard)

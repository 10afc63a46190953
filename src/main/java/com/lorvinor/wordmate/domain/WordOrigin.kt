package com.lorvinor.wordmate.domain

/** Where a word came from: any source, the user, or a given partner. */
sealed interface WordOrigin {
    /**
     * All means any source, while Mine and From each name a single origin.
     */
    data object All : WordOrigin
    data object Mine : WordOrigin
    data class From(val partnerId: String) : WordOrigin
}

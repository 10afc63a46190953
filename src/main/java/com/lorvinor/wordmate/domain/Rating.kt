/*
 * Turns stored integer grades back into named ratings.
 */
package com.lorvinor.wordmate.domain

// Review grades 1 to 4.
enum class Rating(val value: Int) {
    Again(1), Hard(2), Good(3), Easy(4);

    companion object {
        /**
         * Any unmatched value, such as 0 or 5, yields null.
         */
        fun of(value: Int): Rating? = entries.firstOrNull { it.value == value }
    }
}

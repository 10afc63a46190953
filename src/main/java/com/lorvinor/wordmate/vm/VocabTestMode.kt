/*
 * Sealed set of vocabulary test modes, so a when over them can be exhaustive.
 */
package com.lorvinor.wordmate.vm

sealed interface VocabTestMode {
    data object Placement : VocabTestMode

    data class Checkpoint(val ranks: IntRange, val throughSeq: Int) : VocabTestMode
}

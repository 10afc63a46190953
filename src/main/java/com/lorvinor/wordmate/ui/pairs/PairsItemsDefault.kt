package com.lorvinor.wordmate.ui.pairs

/**
 * Ignores its argument and always returns null.
 */
internal object PairsItemsDefault : (Any?) -> Nothing? {
    override operator fun invoke(p1: Any?): Nothing? = null
}

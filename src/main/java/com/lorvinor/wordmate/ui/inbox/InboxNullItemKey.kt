package com.lorvinor.wordmate.ui.inbox

/**
 * Ignores its argument and always yields null for every item given.
 */
object InboxNullItemKey : (Any?) -> Nothing? {
    override fun invoke(_index: Any?): Nothing? = null
}

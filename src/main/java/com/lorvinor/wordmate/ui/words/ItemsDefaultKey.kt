package com.lorvinor.wordmate.ui.words

internal object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Maps every item, including null, to a null key.
     */
    override fun invoke(item: Any?): Any? = null
}

package com.lorvinor.wordmate.ui.inbox

// Default content type: none.
object NoContentType1 : (Any?) -> Any? {
    /**
     * Null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}

package com.lorvinor.wordmate.ui.inbox

// Default content type: none.
object NoContentType13 : (Any?) -> Any? {
    /**
     * Null for every item, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

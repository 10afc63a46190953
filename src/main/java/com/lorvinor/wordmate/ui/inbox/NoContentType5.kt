package com.lorvinor.wordmate.ui.inbox

// Default content type: none.
object NoContentType5 : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

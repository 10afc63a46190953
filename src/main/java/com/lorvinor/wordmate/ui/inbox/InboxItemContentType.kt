package com.lorvinor.wordmate.ui.inbox

import com.lorvinor.wordmate.domain.IncomingQuiz

/**
 * Calling with an index outside items throws, since lookup is unchecked.
 */
class InboxItemContentType(
    private val contentType: (IncomingQuiz) -> Any?,
    private val items: List<IncomingQuiz>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

package com.lorvinor.wordmate.ui.words

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Adapts an item-based contentType function to an index; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

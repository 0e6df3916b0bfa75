package com.alvolor.ui

// Resolves the key of the list item at the given index.
class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key comes from the item at that index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

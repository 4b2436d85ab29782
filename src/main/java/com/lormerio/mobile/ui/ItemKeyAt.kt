/*
 * Adapts an item-based key function to list indices; an out-of-range index fails in the list
 * lookup.
 */
package com.lormerio.mobile.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

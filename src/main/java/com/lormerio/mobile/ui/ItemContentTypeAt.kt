/*
 * Adapts an item-based content-type function to list indices; an out-of-range index fails in the
 * list lookup.
 */
package com.lormerio.mobile.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * A function object that ignores its argument and always returns null.
 */
package com.lormerio.mobile.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

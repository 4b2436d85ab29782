/*
 * An exception carrying only an M3uParseFailure, with no message, cause or stack trace.
 */
package com.lormerio.mobile.core.parser

class M3uParseException(val failure: M3uParseFailure) : RuntimeException(null, null, false, false) {
    override fun toString() = "M3uParseException($failure)"
}

/*
 * An exception carrying only a ProviderFailure, with no message, cause or stack trace.
 */
package com.lormerio.mobile.core.network

class ProviderException(val failure: ProviderFailure) : RuntimeException(null, null, false, false) {
    override fun toString() = "ProviderException($failure)"
}

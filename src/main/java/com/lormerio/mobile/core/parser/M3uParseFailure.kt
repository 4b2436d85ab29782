/*
 * Enumerates the failure kinds that an M3uParseException carries.
 */
package com.lormerio.mobile.core.parser

enum class M3uParseFailure {
    INVALID_PLAYLIST,
    TOO_MANY_ENTRIES,
    LINE_TOO_LARGE,
    INSECURE_TRANSPORT_REQUIRES_CONSENT,
}

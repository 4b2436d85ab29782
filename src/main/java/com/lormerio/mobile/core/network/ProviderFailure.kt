/*
 * Enumerates the failure kinds that a ProviderException carries.
 */
package com.lormerio.mobile.core.network

enum class ProviderFailure {
    INVALID_ADDRESS,
    INSECURE_TRANSPORT_REQUIRES_CONSENT,
    EXPIRED_PROFILE,
    ACCESS_DENIED,
    NETWORK_UNAVAILABLE,
    INVALID_PLAYLIST,
    RESPONSE_TOO_LARGE,
    HTTP_FAILURE,
}

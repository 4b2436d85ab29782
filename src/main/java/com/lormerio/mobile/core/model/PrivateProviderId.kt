/*
 * Wraps a provider item id, masking it in toString and revealing it only for provider requests.
 */
package com.lormerio.mobile.core.model

/** Provider item identifier retained in memory as an opaque value. */
class PrivateProviderId(
    private val value: String,
) {
    internal fun revealForProviderRequest(): String = value
    override fun equals(other: Any?): Boolean = other is PrivateProviderId && value == other.value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = "<protected-provider-id>"

    companion object {
        /**
         * One to 128 letters, digits or the characters . _ ~ -, checked after trimming; anything
         * else yields null.
         */
        private val allowed = Regex("^[A-Za-z0-9._~-]{1,128}$")
        fun fromUntrusted(value: String?): PrivateProviderId? =
            value?.trim()?.takeIf(allowed::matches)?.let(::PrivateProviderId)
    }
}

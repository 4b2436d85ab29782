/*
 * Models a saved playlist source as one of two sealed variants: an M3U profile holding one
 * address, or an Xtream profile holding a server address, username and password. Each constructor
 * checks its arguments through ProfileValidation and throws IllegalArgumentException on the first
 * failing check, so an instance exists only with accepted values. The address and credentials stay
 * in private fields, leave only through the internal networkAccess wrappers, and are masked in
 * toString.
 */
package com.lormerio.mobile.core.model

sealed class PlaylistProfile {
    abstract val id: String
    abstract val name: String
    abstract val type: PlaylistType
    abstract val allowInsecureHttp: Boolean
    abstract val expiresAtEpochSeconds: Long?

    class M3u(
        override val id: String,
        override val name: String,
        address: String,
        override val allowInsecureHttp: Boolean = false,
        override val expiresAtEpochSeconds: Long? = null,
    ) : PlaylistProfile() {
        // Kept private so the address is reachable only through networkAccess and never through a
        // public property.
        private val protectedAddress = address

        // Checks run in declaration order; the first failure throws, and its message names only
        // the field kind, not the rejected value.
        init {
            require(ProfileValidation.validId(id)) { "Invalid profile identifier" }
            require(ProfileValidation.validName(name)) { "Invalid profile name" }
            require(ProfileValidation.validSecret(address, MAX_ADDRESS_BYTES)) { "Invalid playlist address" }
            require(ProfileValidation.validExpiry(expiresAtEpochSeconds)) { "Invalid profile expiry" }
        }

        override val type = PlaylistType.M3U

        // Only route by which the address leaves the profile; internal visibility keeps it inside
        // this module.
        internal fun networkAccess(): M3uNetworkAccess = M3uNetworkAccess(protectedAddress)

        override fun equals(other: Any?): Boolean {
            return other is M3u &&
                id == other.id &&
                name == other.name &&
                protectedAddress == other.protectedAddress &&
                allowInsecureHttp == other.allowInsecureHttp &&
                expiresAtEpochSeconds == other.expiresAtEpochSeconds
        }

        // Hashing only the id stays consistent with equals, because two equal profiles always
        // share an id; profiles that differ only in secrets land in the same hash bucket.
        override fun hashCode(): Int = id.hashCode()

        override fun toString(): String = "<protected-m3u-profile>"
    }

    class Xtream(
        override val id: String,
        override val name: String,
        server: String,
        username: String,
        password: String,
        override val allowInsecureHttp: Boolean = false,
        override val expiresAtEpochSeconds: Long? = null,
    ) : PlaylistProfile() {
        private val protectedServer = server
        private val protectedUsername = username
        private val protectedPassword = password

        init {
            require(ProfileValidation.validId(id)) { "Invalid profile identifier" }
            require(ProfileValidation.validName(name)) { "Invalid profile name" }
            // The address may be up to 4,096 bytes and each credential up to 512, per the
            // companion limits passed to validSecret.
            require(ProfileValidation.validSecret(server, MAX_ADDRESS_BYTES)) { "Invalid provider address" }
            require(ProfileValidation.validSecret(username, MAX_CREDENTIAL_BYTES)) { "Invalid provider credential" }
            require(ProfileValidation.validSecret(password, MAX_CREDENTIAL_BYTES)) { "Invalid provider credential" }
            require(ProfileValidation.validExpiry(expiresAtEpochSeconds)) { "Invalid profile expiry" }
        }

        override val type = PlaylistType.XTREAM

        internal fun networkAccess(): XtreamNetworkAccess =
            XtreamNetworkAccess(protectedServer, protectedUsername, protectedPassword)

        override fun equals(other: Any?): Boolean {
            return other is Xtream &&
                id == other.id &&
                name == other.name &&
                protectedServer == other.protectedServer &&
                protectedUsername == other.protectedUsername &&
                protectedPassword == other.protectedPassword &&
                allowInsecureHttp == other.allowInsecureHttp &&
                expiresAtEpochSeconds == other.expiresAtEpochSeconds
        }

        override fun hashCode(): Int = id.hashCode()

        override fun toString(): String = "<protected-xtream-profile>"
    }

    /**
     * Private, so the byte limits are visible only to the two variants.
     */
    private companion object {
        const val MAX_ADDRESS_BYTES = 4_096
        const val MAX_CREDENTIAL_BYTES = 512
    }
}

/*
 * Immutable settings snapshot; its init block rejects malformed ids and unsupported languages, so
 * every instance satisfies those rules.
 */
package com.lormerio.mobile.core.settings

data class AppSettings(
    val onboardingComplete: Boolean = false,
    val activeProfileId: String? = null,
    val freeActiveListId: String? = null,
    val language: String = DEFAULT_LANGUAGE,
    val autoplayNextEpisode: Boolean = true
) {
    init {
        require(activeProfileId == null || PROFILE_ID.matches(activeProfileId)) { "Invalid active profile identifier" }
        require(freeActiveListId == null || PROFILE_ID.matches(freeActiveListId)) { "Invalid free active list identifier" }
        require(language in SUPPORTED_LANGUAGES) { "Unsupported application language" }
    }

    companion object {
        const val DEFAULT_LANGUAGE = "es"
        val SUPPORTED_LANGUAGES = setOf("es", "en", "fr", "de", "it", "pt")
        /**
         * Matches the store's PROFILE_ID; the two must stay in step, or a stored value could pass
         * one check and fail the other.
         */
        private val PROFILE_ID = Regex("^[A-Za-z0-9_-]{1,80}$")
    }
}

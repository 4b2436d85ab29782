/*
 * Holds Boolean predicates for list and viewer ids, references, labels, season and episode. No
 * predicate throws, and the nullable checks treat null as valid.
 */
package com.lormerio.mobile.core.library

internal object LocalLibraryValidation {
    /**
     * Anchored pattern that accepts 1 to 80 letters, digits, underscores or hyphens.
     */
    private val identifierPattern = Regex("^[A-Za-z0-9_-]{1,80}$")
    /**
     * Also allows colons, and the upper length comes from MAX_REFERENCE_LENGTH through the string
     * template.
     */
    private val referencePattern = Regex("^[A-Za-z0-9:_-]{1,$MAX_REFERENCE_LENGTH}$")
    /**
     * Matches ASCII control characters and DEL anywhere in the text.
     */
    private val controlPattern = Regex("[\\u0000-\\u001F\\u007F]")
    /**
     * Case-insensitive; flags an http or https scheme, or a credential-like word followed by
     * optional spaces and ':' or '='.
     */
    private val exposedSourcePattern = Regex(
        """https?://|(?:password|passwd|contrase(?:n|ñ)a|token|secret|username|usuario)\s*[:=]""",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    const val MIN_UNIX_MILLISECONDS = 946_684_800_000L
    const val MAX_PLAYBACK_SECONDS = 604_800

    private const val MAX_REFERENCE_LENGTH = 220
    private const val MAX_LABEL_LENGTH = 160
    private const val MAX_SEASON = 10_000
    private const val MAX_EPISODE = 100_000

    fun validListId(value: String): Boolean = identifierPattern.matches(value)
    fun validViewerId(value: String): Boolean = identifierPattern.matches(value)
    fun validReference(value: String): Boolean = referencePattern.matches(value)

    /**
     * For example, "Token = abc" is rejected, and so is any label over 160 characters.
     */
    fun validLabel(value: String?): Boolean =
        value == null ||
            (value.length <= MAX_LABEL_LENGTH &&
                !controlPattern.containsMatchIn(value) &&
                !exposedSourcePattern.containsMatchIn(value))

    /**
     * The range is inclusive, so season 0 and season 10000 both pass.
     */
    fun validSeason(value: Int?): Boolean = value == null || value in 0..MAX_SEASON

    fun validEpisode(value: Int?): Boolean = value == null || value in 0..MAX_EPISODE
}

/*
 * Boolean checks for profile ids, names, secrets and optional expiry values; each returns false
 * rather than throwing, so callers decide how to reject input.
 */
package com.lormerio.mobile.core.model

internal object ProfileValidation {
    private const val MAX_NAME_LENGTH = 80
    private const val MIN_EXPIRY_SECONDS = 946_684_800L
    private const val MAX_EXPIRY_SECONDS = 32_503_680_000L
    private val idPattern = Regex("^[A-Za-z0-9_-]{1,80}$")

    // Rejects text that looks like a URL or an embedded credential assignment.
    private val exposedSecretPattern = Regex(
        pattern = """https?://|(?:password|passwd|token|secret|username|usuario)\s*[:=]""",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * The whole string must match, so an id is 1 to 80 characters and an empty id fails.
     */
    fun validId(value: String): Boolean = idPattern.matches(value)

    fun validName(value: String): Boolean =
        value.isNotBlank() &&
            value == value.trim() &&
            value.length <= MAX_NAME_LENGTH &&
            value.none(Char::isISOControl) &&
            !exposedSecretPattern.containsMatchIn(value)

    /**
     * The limit counts UTF-8 bytes rather than chars, so non-ASCII text uses it faster; unlike
     * names, URL or credential-like text passes.
     */
    fun validSecret(value: String, maximumBytes: Int): Boolean =
        value.isNotBlank() &&
            value == value.trim() &&
            value.toByteArray(Charsets.UTF_8).size <= maximumBytes &&
            value.none(Char::isISOControl)

    /**
     * Null passes; otherwise both bounds are inclusive.
     */
    fun validExpiry(value: Long?): Boolean =
        value == null || value in MIN_EXPIRY_SECONDS..MAX_EXPIRY_SECONDS
}

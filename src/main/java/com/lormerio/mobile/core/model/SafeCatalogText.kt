/*
 * Cleans and checks catalogue text. sanitizeDisplay normalizes its input, then validates it
 * through isDisplayText and falls back when that fails; sanitizeMetadata only trims and returns
 * null instead of repairing.
 */
package com.lormerio.mobile.core.model

object SafeCatalogText {
    private const val MAX_DISPLAY_LENGTH = 240

    // Rejects text that looks like a URL or an embedded credential assignment.
    private val exposedSecretPattern = Regex(
        pattern = """https?://|(?:password|passwd|token|secret|username|usuario)\s*[:=]""",
        option = RegexOption.IGNORE_CASE,
    )
    private val CONTROL_OR_LAYOUT = Regex("[\\u0000-\\u001F\\u007F]")
    private val REPEATED_WHITESPACE = Regex("\\s+")

    fun sanitizeDisplay(raw: String?, fallback: String): String {
        // Control chars become spaces, runs of whitespace collapse to one space, then the text is
        // trimmed and cut to 240; "a", tab, newline, "b" becomes "a b". Null becomes empty and
        // falls back.
        val candidate = raw
            ?.replace(CONTROL_OR_LAYOUT, " ")
            ?.replace(REPEATED_WHITESPACE, " ")
            ?.trim()
            ?.take(MAX_DISPLAY_LENGTH)
            .orEmpty()
        return candidate.takeIf { isDisplayText(it) } ?: fallback
    }

    fun isDisplayText(value: String): Boolean =
        value.isNotBlank() &&
            value.length <= MAX_DISPLAY_LENGTH &&
            value.none(Char::isISOControl) &&
            !exposedSecretPattern.containsMatchIn(value)

    /**
     * Tabs and line feeds are kept; a NUL or CR, overlong text or credential-like text yields
     * null.
     */
    fun sanitizeMetadata(raw: String?, maximumLength: Int = 2000): String? =
        raw
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.takeIf { it.length <= maximumLength }
            ?.takeIf { candidate -> candidate.none { it == '\u0000' || it == '\r' } }
            ?.takeIf { value -> !exposedSecretPattern.containsMatchIn(value) }
}

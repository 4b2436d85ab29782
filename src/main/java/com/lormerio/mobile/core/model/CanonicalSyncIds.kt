/*
 * Builds versioned keys of the form source:v1:kind:value and checks whether a string has one of
 * the two accepted shapes. Xtream keys carry the checked provider id in URL-safe Base64, while M3U
 * keys carry a 64-digit hex SHA-256 digest.
 */
package com.lormerio.mobile.core.model

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Base64

/**
 * Builds canonical sync identities for Xtream and M3U media. M3U identities
 * are SHA-256 digests of the tvg-id or of normalized metadata.
 */
object CanonicalSyncIds {
    private val PROVIDER_ID = Regex("""^[A-Za-z0-9._~-]{1,128}$""")
    private val WHITESPACE = Regex("""\s+""")
    private val CANONICAL = Regex(
        """^(?:m3u:v1:(?:live|movie|series|seriesEpisode):[a-f0-9]{64}|xtream:v1:(?:live|movie|series|seriesEpisode):[A-Za-z0-9_-]{1,192})$""",
    )

    fun forXtream(kind: MediaKind, providerId: String): String {
        require(MediaKind.entries.contains(kind)) { "Invalid media kind" }
        val safeProviderId = providerId.trim()
            .takeIf { it.matches(PROVIDER_ID) }
            ?: throw IllegalArgumentException("Invalid provider identifier")
        // URL-safe Base64 keeps the identifier free of the ':' delimiter.
        val encoded = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(safeProviderId.toByteArray(Charsets.UTF_8))
        return "xtream:v1:${kind.syncValue}:$encoded"
    }

    fun forM3u(kind: MediaKind, tvgId: String?, metadata: M3uIdentityMetadata): String {
        // A tvg-id that is non-empty after normalization wins. Otherwise the five metadata fields
        // are joined with U+001F, so title "a b" with category "c" differs from title "a" with
        // category "b c".
        val material = normalize(tvgId).takeIf { it.isNotEmpty() } ?: listOf(
            normalize(metadata.title),
            normalize(metadata.category),
            normalize(metadata.seriesTitle),
            metadata.seasonNumber?.toString() ?: "",
            metadata.episodeNumber?.toString() ?: "",
        ).joinToString("\u001F")
        // With no tvg-id and all metadata null or blank, the material is four U+001F separators.
        // These count as whitespace, so the check throws.
        require(material.isNotBlank()) { "M3U identity requires stable metadata" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return "m3u:v1:${kind.syncValue}:$digest"
    }

    fun isCanonical(value: String): Boolean = value.matches(CANONICAL)

    fun isCanonicalForKind(value: String, kind: MediaKind): Boolean =
        isCanonical(value) && value.substringAfter("v1:").substringBefore(':') == kind.syncValue

    /**
     * For example, "  Ｎews  HD" becomes "news hd": NFKC folds the full-width letter, the value is
     * trimmed, whitespace runs collapse to one space, and the text is lowercased.
     */
    private fun normalize(value: String?): String {
        val source = value ?: return ""
        return Normalizer.normalize(source, Normalizer.Form.NFKC)
            .trim()
            .replace(WHITESPACE, " ")
            .lowercase()
    }
}

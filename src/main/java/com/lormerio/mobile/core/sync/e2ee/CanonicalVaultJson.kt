/*
 * Validates and canonicalizes a vault JSON whose profiles carry playlist secrets such as
 * addresses, servers and credentials, producing UTF-8 bytes wrapped in CanonicalVaultPlaintext.
 * fromLocal builds that JSON from local profiles and library data through the public
 * AccountSyncJson encoder, swaps in the secret profiles, then sends it through
 * parseAndCanonicalize so both entry points share one validation. toPublicVault goes the other
 * way: it strips each profile to id, type and name and decodes the result as a public vault,
 * wiping its decrypted byte copy afterwards. Failures inside protect surface as a new
 * SyncE2eeV4Exception.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.library.LocalLibrarySnapshot
import com.lormerio.mobile.core.library.LocalLibrarySyncMapper
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.sync.AccountSyncContract
import com.lormerio.mobile.core.sync.AccountSyncJson
import com.lormerio.mobile.core.sync.AccountSyncProfile
import com.lormerio.mobile.core.sync.AccountSyncVault
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

internal object CanonicalVaultJson {
    /**
     * Top-level keys accepted by requireOnly; any other key fails the whole vault instead of
     * passing through.
     */
    private val VAULT_FIELDS = setOf("activeId", "clientUpdatedAt", "favorites", "language", "profiles", "version", "watchProgress")
    private val M3U_FIELDS = setOf("address", "allowHTTP", "id", "name", "type")
    private val XTREAM_FIELDS = setOf("allowHTTP", "expiresAt", "id", "name", "password", "server", "type", "username")
    /**
     * Ids are 1 to 80 characters drawn only from letters, digits, underscore and hyphen.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{1,80}$")

    /**
     * Checks the secret form field by field, then checks that its public projection still decodes,
     * and only then serializes the original root.
     */
    fun parseAndCanonicalize(raw: String, nowMillis: Long = System.currentTimeMillis()): CanonicalVaultPlaintext = protect {
        val root = JSONObject(raw)
        root.requireOnly(VAULT_FIELDS)
        // exactInt accepts only integral JSON numbers, so 3.0 or "3" are rejected.
        require(root.exactInt("version") == 3)
        val profiles = root.array("profiles")
        require(profiles.length() <= AccountSyncContract.MAX_PROFILES)
        val publicProfiles = JSONArray()
        repeat(profiles.length()) { index ->
            val profile = profiles.opt(index) as? JSONObject ?: invalid()
            profile.validateSecretProfile()
            publicProfiles.put(JSONObject()
                .put("id", profile.string("id"))
                .put("type", profile.string("type"))
                .put("name", profile.string("name")))
        }
        // The vault with secrets stripped must still decode as a public vault.
        val publicRoot = JSONObject(raw).put("profiles", publicProfiles).toString()
        // The decoded vault is discarded; the call only serves to throw when the public projection
        // is rejected.
        AccountSyncJson.decodeVault(publicRoot, nowMillis)
        // Serialized from root, so the secret profile fields are kept in the canonical bytes.
        CanonicalVaultPlaintext(CanonicalJson.write(root).toByteArray(Charsets.UTF_8))
    }

    fun fromLocal(profiles: List<PlaylistProfile>, activeId: String?, library: LocalLibrarySnapshot, language: String, clientUpdatedAt: Long, nowMillis: Long = System.currentTimeMillis()): CanonicalVaultPlaintext {
        require(profiles.size <= AccountSyncContract.MAX_PROFILES)
        val publicVault = AccountSyncVault(
            activeId = activeId,
            profiles = profiles.map { profile ->
                AccountSyncProfile(profile.id, when (profile) {
                    is PlaylistProfile.M3u -> "m3u"
                    is PlaylistProfile.Xtream -> "xtream"
                }, profile.name)
            },
            favorites = LocalLibrarySyncMapper.favoriteGroups(library),
            watchProgress = LocalLibrarySyncMapper.watchGroups(library),
            language = language,
            clientUpdatedAt = clientUpdatedAt,
        )
        // Favorites, watch progress, language and timestamps take their JSON shape from the shared
        // public encoder; only profiles is replaced below.
        val root = JSONObject(AccountSyncJson.encodeVault(publicVault))
        val secretProfiles = JSONArray()
        profiles.forEach { profile -> secretProfiles.put(profile.toSecretJson()) }
        root.put("profiles", secretProfiles)
        // Round-tripping through parseAndCanonicalize applies the same checks as received vaults,
        // so invalid local data throws here too.
        return parseAndCanonicalize(root.toString(), nowMillis)
    }

    /**
     * Only the profiles are checked in this method; version and the other top-level fields are
     * left to decodeVault.
     */
    fun toPublicVault(plaintext: CanonicalVaultPlaintext, nowMillis: Long = System.currentTimeMillis()): AccountSyncVault = protect {
        val bytes = plaintext.copyUtf8()
        try {
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            val profiles = root.array("profiles")
            val public = JSONArray()
            repeat(profiles.length()) { index ->
                val profile = profiles.opt(index) as? JSONObject ?: invalid()
                profile.validateSecretProfile()
                public.put(JSONObject()
                    .put("id", profile.string("id"))
                    .put("type", profile.string("type"))
                    .put("name", profile.string("name")))
            }
            AccountSyncJson.decodeVault(JSONObject(root.toString()).put("profiles", public).toString(), nowMillis)
        } finally {
            // Wipe the decrypted copy whether or not decoding succeeded.
            bytes.fill(0)
        }
    }

    /**
     * Returns a fresh JSONObject parsed from a wiped temporary byte copy.
     */
    internal fun objectCopy(plaintext: CanonicalVaultPlaintext): JSONObject {
        val bytes = plaintext.copyUtf8()
        try {
            return JSONObject(String(bytes, Charsets.UTF_8))
        } finally {
            bytes.fill(0)
        }
    }

    private fun JSONObject.validateSecretProfile() {
        // All four common fields are required before the type dispatch, and allowHTTP must be a
        // JSON boolean, not a string.
        val type = string("type"); val id = string("id"); val name = string("name"); val allowHttp = boolean("allowHTTP")
        require(ID.matches(id) && name.isNotBlank() && name.length <= 120 && name.none(Char::isISOControl))
        when (type) {
            "m3u" -> {
                requireOnly(M3U_FIELDS)
                require(validUrl(string("address"), allowHttp, allowQuery = true))
            }
            "xtream" -> {
                requireOnly(XTREAM_FIELDS)
                require(validUrl(string("server"), allowHttp, allowQuery = false))
                require(validCredential(string("username"), 512)); require(validCredential(string("password"), 2048))
                // expiresAt is optional, but when present it must be an integer within the fixed
                // epoch-second range.
                if (has("expiresAt")) require(exactLong("expiresAt") in 946684800L..4102444800L)
            }
            else -> invalid()
        }
    }

    /**
     * Produces the keys that validateSecretProfile expects for each type, and adds expiresAt only
     * when it is set.
     */
    private fun PlaylistProfile.toSecretJson(): JSONObject = when (this) {
        is PlaylistProfile.M3u -> {
            val access = networkAccess()
            JSONObject().put("id", id).put("type", "m3u").put("name", name).put("allowHTTP", allowInsecureHttp)
                .put("address", access.address)
        }
        is PlaylistProfile.Xtream -> {
            val access = networkAccess()
            JSONObject().put("id", id).put("type", "xtream").put("name", name).put("allowHTTP", allowInsecureHttp)
                .put("server", access.server).put("username", access.username).put("password", access.password)
                .apply { expiresAtEpochSeconds?.let { put("expiresAt", it) } }
        }
    }

    private fun validUrl(raw: String, allowHttp: Boolean, allowQuery: Boolean): Boolean = runCatching {
        require(raw.length <= 4096 && raw.none(Char::isISOControl))
        val uri = URI(raw)
        require(uri.isAbsolute && uri.host != null && uri.userInfo == null && uri.fragment == null)
        require(uri.scheme.equals("https", true) || allowHttp && uri.scheme.equals("http", true))
        require(allowQuery || uri.rawQuery == null)
    }.isSuccess
    private fun validCredential(value: String, max: Int) = value.isNotBlank() && value.length <= max && value.none(Char::isISOControl)
    private fun JSONObject.requireOnly(allowed: Set<String>) { require(keys().asSequence().all(allowed::contains)) }
    /**
     * A missing or null key fails, and so does any non-string value, because numbers or booleans
     * are not coerced.
     */
    private fun JSONObject.string(key: String): String = if (has(key) && !isNull(key)) opt(key) as? String ?: invalid() else invalid()
    private fun JSONObject.boolean(key: String): Boolean = if (has(key) && !isNull(key)) opt(key) as? Boolean ?: invalid() else invalid()
    private fun JSONObject.array(key: String): JSONArray = if (has(key) && !isNull(key)) opt(key) as? JSONArray ?: invalid() else invalid()
    private fun JSONObject.exactInt(key: String): Int { val value = exactLong(key); if (value !in Int.MIN_VALUE..Int.MAX_VALUE) invalid(); return value.toInt() }
    /**
     * A missing key makes opt return null, which fails the type check, and so do Double and other
     * non-integral Number types.
     */
    private fun JSONObject.exactLong(key: String): Long { val value = opt(key); if (value !is Byte && value !is Short && value !is Int && value !is Long) invalid(); return (value as Number).toLong() }
    /**
     * Any exception, including JSONException, URISyntaxException or the IllegalArgumentException
     * from require, is replaced by a new no-argument SyncE2eeV4Exception without chaining the
     * original.
     */
    private inline fun <T> protect(block: () -> T): T = try { block() } catch (e: SyncE2eeV4Exception) { throw SyncE2eeV4Exception() } catch (e: Exception) { throw SyncE2eeV4Exception() }
    private fun invalid(): Nothing = throw SyncE2eeV4Exception()
}

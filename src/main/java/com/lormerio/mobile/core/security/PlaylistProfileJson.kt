/*
 * Converts a list of playlist profiles to a versioned JSON string, and parses such strings back
 * with strict checks. encode builds a root object holding "version" and a "profiles" array, and
 * tags each entry with a "type" of m3u or xtream. decode walks the same shape and rejects unknown
 * keys, wrong value types, a version other than 1, more than 12 entries and repeated ids. The
 * private helpers throw IllegalArgumentException on bad input. decode's runCatching turns any such
 * throw, or a JSON parse error, into null, while encode lets its errors reach the caller.
 */
package com.lormerio.mobile.core.security

import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.model.XtreamNetworkAccess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object PlaylistProfileJson {
    private const val VERSION = 1
    private const val MAX_PROFILES = 12
    /**
     * These are the allowed keys for each type, checked by requireOnly; expiresAt is allowed but
     * may be absent.
     */
    private val M3U_FIELDS = setOf("type", "id", "name", "address", "allowInsecureHttp", "expiresAt")
    private val XTREAM_FIELDS = setOf("type", "id", "name", "server", "username", "password", "allowInsecureHttp", "expiresAt")
    @Throws(JSONException::class)
    fun encode(profiles: List<PlaylistProfile>): String {
        // encode applies the same size and duplicate limits as decode, so its output is not
        // rejected on those grounds; 13 profiles throw here.
        require(profiles.size <= MAX_PROFILES) { "Too many profiles" }
        // Ids are compared as a set: ids a, b, a give a set of 2 against a list of 3, so the check
        // fails.
        require(profiles.map { it.id }.toSet().size == profiles.size) { "Duplicate profile" }
        return JSONObject()
            .put("version", VERSION)
            .put("profiles", JSONArray().apply { profiles.forEach { put(it.toJson()) } })
            .toString()
    }

    fun decode(raw: String): List<PlaylistProfile>? = runCatching {
        val root = JSONObject(raw).requireOnly(setOf("version", "profiles"))
        require(root.requiredInt("version") == VERSION) { "Unsupported profile payload" }
        val array = root.requiredArray("profiles")
        require(array.length() <= MAX_PROFILES) { "Too many profiles" }
        // Any entry that is not a JSON object, such as a string or null, fails the whole decode
        // rather than being skipped.
        val profiles = (0 until array.length()).map { index -> (array.opt(index) as? JSONObject)?.toProfile() ?: throw IllegalArgumentException("Invalid profile object") }
        require(profiles.map { it.id }.toSet().size == profiles.size) { "Duplicate profile" }
        profiles
    }.getOrNull()

    private fun PlaylistProfile.toJson(): JSONObject = when (this) {
        is PlaylistProfile.M3u -> JSONObject().put("type", "m3u").put("id", id).put("name", name)
            .put("address", networkAccess().address).put("allowInsecureHttp", allowInsecureHttp)
            .putOptional("expiresAt", expiresAtEpochSeconds)
        is PlaylistProfile.Xtream -> networkAccess().let { access: XtreamNetworkAccess -> JSONObject().put("type", "xtream").put("id", id).put("name", name)
            .put("server", access.server).put("username", access.username).put("password", access.password)
            .put("allowInsecureHttp", allowInsecureHttp).putOptional("expiresAt", expiresAtEpochSeconds) }
    }

    /**
     * requireOnly runs first, so an extra key fails even when every required key is present.
     */
    private fun JSONObject.toProfile(): PlaylistProfile = when (requiredString("type")) {
        "m3u" -> requireOnly(M3U_FIELDS).let { PlaylistProfile.M3u(requiredString("id"), requiredString("name"), requiredString("address"), requiredBoolean("allowInsecureHttp"), optionalLong("expiresAt")) }
        "xtream" -> requireOnly(XTREAM_FIELDS).let { PlaylistProfile.Xtream(requiredString("id"), requiredString("name"), requiredString("server"), requiredString("username"), requiredString("password"), requiredBoolean("allowInsecureHttp"), optionalLong("expiresAt")) }
        else -> throw IllegalArgumentException("Unsupported profile type")
    }

    /**
     * A null expiry leaves the key out, and optionalLong reads that back as null.
     */
    private fun JSONObject.putOptional(key: String, value: Any?): JSONObject = apply { if (value != null) put(key, value) }
    /**
     * This checks only for extra keys; missing required keys are caught by the required readers.
     */
    private fun JSONObject.requireOnly(fields: Set<String>): JSONObject = apply { keys().forEach { require(it in fields) { "Unexpected profile field" } } }
    /**
     * has and isNull exclude absent keys and JSON null, and the cast then rejects numbers or
     * booleans instead of converting them.
     */
    private fun JSONObject.requiredString(key: String): String = opt(key).takeIf { has(key) && !isNull(key) }.let { it as? String } ?: throw IllegalArgumentException("Invalid profile string")
    private fun JSONObject.requiredBoolean(key: String): Boolean = opt(key).takeIf { has(key) && !isNull(key) }.let { it as? Boolean } ?: throw IllegalArgumentException("Invalid profile boolean")
    /**
     * Any number is widened to Long and must fit in Int, so 3000000000 is rejected.
     */
    private fun JSONObject.requiredInt(key: String): Int = opt(key).takeIf { has(key) && !isNull(key) }.let { (it as? Number)?.toLong() }?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: throw IllegalArgumentException("Invalid profile integer")
    // Absent or null gives null; a present value must be a whole number.
    private fun JSONObject.optionalLong(key: String): Long? = if (!has(key) || isNull(key)) null else (opt(key) as? Number)?.let { it.toLong().takeIf { long -> long.toDouble() == it.toDouble() } } ?: throw IllegalArgumentException("Invalid profile integer")
    private fun JSONObject.requiredArray(key: String): JSONArray = opt(key).takeIf { has(key) && !isNull(key) }.let { it as? JSONArray } ?: throw IllegalArgumentException("Invalid profile array")
}

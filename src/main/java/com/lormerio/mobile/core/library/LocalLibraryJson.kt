/*
 * Converts a local library snapshot to and from strict JSON text. encode first rebuilds every list
 * so its constructor checks run, then writes nested objects and leaves out null optional fields.
 * decode accepts stored versions 1 and 2 but always returns a version 2 snapshot. The private
 * readers share one rule: unknown keys, wrong types and non-integral numbers throw, and decode's
 * runCatching turns that throw into a null result.
 */
package com.lormerio.mobile.core.library

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object LocalLibraryJson {
    /**
     * These whitelists are checked by requireOnly, so a key outside the set fails the whole
     * decode; a missing listed key is caught only by the required readers.
     */
    private val ROOT_FIELDS = setOf("version", "lists")
    private val LEGACY_LIST_FIELDS = setOf("listId", "favorites", "watchProgress")
    private val LIST_FIELDS = LEGACY_LIST_FIELDS + "viewerId"
    private val FAVORITE_FIELDS = setOf(
        "ref",
        "kind",
        "title",
        "category",
        "parentRef",
        "showTitle",
        "season",
        "episode"
    )
    private val PROGRESS_FIELDS = setOf(
        "ref",
        "kind",
        "position",
        "duration",
        "updatedAt",
        "completedAt",
        "parentRef",
        "title",
        "showTitle",
        "season",
        "episode"
    )
    /**
     * Stored viewer id that decode rewrites to PRIMARY_VIEWER_ID when reading version 2 lists.
     */
    private const val LEGACY_PRIMARY_VIEWER_ID = "viewer_primary"

    /**
     * validatedCopy runs before toJson, so a snapshot whose lists break LocalLibraryList rules
     * throws here instead of being written.
     */
    fun encode(snapshot: LocalLibrarySnapshot): String = snapshot.validatedCopy().toJson().toString()

    /**
     * runCatching turns any parse or validation exception, including malformed JSON text, into
     * null.
     */
    fun decode(raw: String): LocalLibrarySnapshot? = runCatching {
        val root = JSONObject(raw).requireOnly(ROOT_FIELDS)
        val version = root.requiredInt("version")
        // Both versions are read, but the result is stamped version 2, so the next encode writes
        // the newer layout.
        require(version in setOf(1, 2)) { "Unsupported local library version" }
        LocalLibrarySnapshot(
            version = 2,
            lists = root.requiredArray("lists").mapObjects { it.toLocalList(version) }
        )
    }.getOrNull()

    private fun LocalLibrarySnapshot.toJson(): JSONObject {
        val listArray = JSONArray()
        lists.forEach { list -> listArray.put(list.toJson()) }
        return JSONObject()
            .put("version", version)
            .put("lists", listArray)
    }

    private fun LocalLibraryList.toJson(): JSONObject {
        val favoriteArray = JSONArray()
        favorites.forEach { favorite -> favoriteArray.put(favorite.toJson()) }
        val progressArray = JSONArray()
        watchProgress.forEach { progress -> progressArray.put(progress.toJson()) }
        return JSONObject()
            .put("listId", listId)
            .put("viewerId", viewerId)
            .put("favorites", favoriteArray)
            .put("watchProgress", progressArray)
    }

    /**
     * putOptional leaves null fields out, and decode's optional readers read their absence back as
     * null.
     */
    private fun LocalFavoriteRecord.toJson(): JSONObject {
        return JSONObject()
            .put("ref", ref)
            .put("kind", kind.wireValue)
            .putOptional("title", title)
            .putOptional("category", category)
            .putOptional("parentRef", parentRef)
            .putOptional("showTitle", showTitle)
            .putOptional("season", season)
            .putOptional("episode", episode)
    }

    private fun LocalVodProgressRecord.toJson(): JSONObject {
        return JSONObject()
            .put("ref", ref)
            .put("kind", kind.wireValue)
            .put("position", positionSeconds)
            .putOptional("duration", durationSeconds)
            .put("updatedAt", updatedAtMillis)
            .putOptional("completedAt", completedAtMillis)
            .putOptional("parentRef", parentRef)
            .putOptional("title", title)
            .putOptional("showTitle", showTitle)
            .putOptional("season", season)
            .putOptional("episode", episode)
    }

    private fun JSONObject.toLocalList(storedVersion: Int): LocalLibraryList {
        // The field set depends on the stored version, so a version 1 list that carries viewerId
        // is rejected.
        requireOnly(if (storedVersion == 1) LEGACY_LIST_FIELDS else LIST_FIELDS)
        // Version 1 lists carry no viewer and are assigned to the primary viewer.
        val legacyViewerId = storedVersion == 1
        return LocalLibraryList(
            listId = requiredString("listId"),
            viewerId = if (legacyViewerId) {
                LocalLibrarySnapshot.PRIMARY_VIEWER_ID
            } else {
                // For example, viewerId viewer_primary decodes as PRIMARY_VIEWER_ID, and any other
                // string is kept as written.
                requiredString("viewerId").let {
                    if (it == LEGACY_PRIMARY_VIEWER_ID) LocalLibrarySnapshot.PRIMARY_VIEWER_ID else it
                }
            },
            favorites = requiredArray("favorites").mapObjects { it.toFavorite() },
            watchProgress = requiredArray("watchProgress").mapObjects { it.toProgress() }
        )
    }

    private fun JSONObject.toFavorite(): LocalFavoriteRecord {
        requireOnly(FAVORITE_FIELDS)
        // kind must be a string that FavoriteMediaKind.fromWireValue recognises; a null lookup
        // result throws.
        return LocalFavoriteRecord(
            ref = requiredString("ref"),
            kind = requireNotNull(FavoriteMediaKind.fromWireValue(requiredString("kind"))) { "Invalid favorite kind" },
            title = optionalString("title"),
            category = optionalString("category"),
            parentRef = optionalString("parentRef"),
            showTitle = optionalString("showTitle"),
            season = optionalInt("season"),
            episode = optionalInt("episode")
        )
    }

    private fun JSONObject.toProgress(): LocalVodProgressRecord {
        requireOnly(PROGRESS_FIELDS)
        // position and updatedAt are required, while duration and completedAt may be absent or
        // JSON null.
        return LocalVodProgressRecord(
            ref = requiredString("ref"),
            kind = requireNotNull(VodMediaKind.fromWireValue(requiredString("kind"))) { "Invalid progress kind" },
            positionSeconds = requiredInt("position"),
            durationSeconds = optionalInt("duration"),
            updatedAtMillis = requiredLong("updatedAt"),
            completedAtMillis = optionalLong("completedAt"),
            parentRef = optionalString("parentRef"),
            title = optionalString("title"),
            showTitle = optionalString("showTitle"),
            season = optionalInt("season"),
            episode = optionalInt("episode")
        )
    }

    private fun JSONObject.putOptional(key: String, value: Any?): JSONObject = apply {
        if (value != null) put(key, value)
    }

    /**
     * This only rejects extra keys and never checks that an allowed key is present.
     */
    private fun JSONObject.requireOnly(allowedFields: Set<String>): JSONObject = apply {
        keys().forEach { key ->
            require(key in allowedFields) { "Unexpected local library field" }
        }
    }

    private fun JSONObject.requiredString(key: String): String {
        // opt returns the raw value without coercion, so a number such as 5 in place of a string
        // fails the cast and throws.
        return (if (has(key) && !isNull(key)) opt(key) as? String else null)
            ?: throw IllegalArgumentException("Invalid local library string")
    }

    private fun JSONObject.optionalString(key: String): String? {
        // An absent key and JSON null both give null, but a present value that is not a string
        // throws.
        return if (!has(key) || isNull(key)) {
            null
        } else {
            opt(key) as? String ?: throw IllegalArgumentException("Invalid local library string")
        }
    }

    private fun JSONObject.requiredInt(key: String): Int {
        // For example, 2.0 reads as 2 and 2.5 gives null and throws. 3000000000 is integral but
        // outside Int range, so the range check throws.
        val value = exactLong(if (has(key) && !isNull(key)) opt(key) else null)
        require(value != null && value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            "Invalid local library integer"
        }
        return value.toInt()
    }

    private fun JSONObject.optionalInt(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        val value = exactLong(opt(key))
        require(value != null && value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            "Invalid local library integer"
        }
        return value.toInt()
    }

    /**
     * Same rules as requiredInt without the Int range check, so millisecond timestamps fit.
     */
    private fun JSONObject.requiredLong(key: String): Long {
        return exactLong(if (has(key) && !isNull(key)) opt(key) else null)
            ?: throw IllegalArgumentException("Invalid local library integer")
    }

    private fun JSONObject.optionalLong(key: String): Long? {
        if (!has(key) || isNull(key)) return null
        return exactLong(opt(key)) ?: throw IllegalArgumentException("Invalid local library integer")
    }

    private fun JSONObject.requiredArray(key: String): JSONArray {
        return (if (has(key) && !isNull(key)) opt(key) as? JSONArray else null)
            ?: throw IllegalArgumentException("Invalid local library array")
    }

    /**
     * Each entry must be a JSON object and the transform must return non-null, or the whole decode
     * fails. The output keeps array order.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T?): List<T> {
        val result = mutableListOf<T>()
        for (index in 0 until length()) {
            val item = opt(index) as? JSONObject ?: throw IllegalArgumentException("Invalid local library object")
            result += transform(item) ?: throw IllegalArgumentException("Invalid local library object")
        }
        return result
    }

    // Accepts integral numbers only; finite floating values without a fraction are converted.
    private fun exactLong(value: Any?): Long? {
        // abs(value) <= MAX_VALUE is false for NaN and both infinities, so those return null, and
        // rem(1) == 0 rejects any fraction.
        return when (value) {
            is Int -> value.toLong()
            is Long -> value
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> if (abs(value) <= Float.MAX_VALUE && value.rem(1f) == 0f) value.toLong() else null
            is Double -> if (abs(value) <= Double.MAX_VALUE && value.rem(1.0) == 0.0) value.toLong() else null
            else -> null
        }
    }

    /**
     * Calling copy on each list runs the LocalLibraryList init checks again on ids, sizes and
     * duplicates, and toList builds new lists from the current contents.
     */
    private fun LocalLibrarySnapshot.validatedCopy(): LocalLibrarySnapshot {
        return copy(lists = lists.map { list ->
            list.copy(
                favorites = list.favorites.toList(),
                watchProgress = list.watchProgress.toList()
            )
        })
    }
}

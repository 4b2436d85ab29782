/*
 * Converts account-sync vaults to and from JSON using org.json. Decoding is strict: each object is
 * checked against a fixed key whitelist, required keys must be present, and numbers must be
 * integral and fit their target type. Every decoded vault is passed to
 * AccountSyncContract.requireValid with a caller-supplied clock value. Encoding writes nulls only
 * for activeId and leaves out other absent optional fields. Every decode failure, whether from
 * malformed text, a type mismatch or a contract violation, reaches the caller as
 * AccountSyncJsonException through protectDecode.
 */
package com.lormerio.mobile.core.sync

import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

internal object AccountSyncJson {
    /**
     * These key whitelists are enforced by requiringOnly, so any unknown key makes the whole
     * decode fail. A field added to a model must be added here too, or data this class encodes
     * will no longer decode.
     */
    private val REMOTE_FIELDS = setOf("vault", "updatedAt")
    private val VAULT_FIELDS = setOf(
        "version", "activeId", "profiles", "favorites", "watchProgress", "language", "clientUpdatedAt",
    )
    private val PROFILE_FIELDS = setOf("id", "type", "name")
    private val GROUP_FIELDS = setOf("version", "listId", "records")
    private val FAVORITE_FIELDS = setOf(
        "ref", "kind", "title", "category", "parentRef", "showTitle", "season", "episode",
    )
    private val WATCH_FIELDS = setOf(
        "ref", "kind", "position", "duration", "updatedAt", "parentRef", "title",
        "completedAt", "showTitle", "season", "episode",
    )

    fun encodeVault(vault: AccountSyncVault): String = toJson(vault).toString()

    /**
     * When expectedUpdatedAt is null, the key is left out entirely rather than written as JSON
     * null.
     */
    fun encodePushBody(vault: AccountSyncVault, expectedUpdatedAt: Long?): String =
        JSONObject()
            .put("vault", toJson(vault))
            .apply { expectedUpdatedAt?.let { put("expectedUpdatedAt", it) } }
            .toString()

    /**
     * nowMillis is only forwarded to contract validation; passing a fixed value makes the result
     * independent of the device clock.
     */
    fun decodeVault(raw: String, nowMillis: Long = System.currentTimeMillis()): AccountSyncVault =
        protectDecode { decodeVaultObject(JSONObject(raw), nowMillis) }

    fun decodeRemoteSnapshot(raw: String, nowMillis: Long = System.currentTimeMillis()): AccountSyncRemoteSnapshot =
        protectDecode {
            // The whitelist check runs first. The presence checks that follow require both keys to
            // exist even when they are null, so an empty object is rejected.
            val root = JSONObject(raw).requiringOnly(REMOTE_FIELDS)
            root.requirePresent("vault")
            root.requirePresent("updatedAt")
            if (root.isNull("vault") || root.isNull("updatedAt")) {
                // Both fields must be null together to describe an empty remote state.
                if (!(root.isNull("vault") && root.isNull("updatedAt"))) invalidJson()
                AccountSyncRemoteSnapshot(null, null)
            } else {
                AccountSyncRemoteSnapshot(
                    vault = decodeVaultObject(root.optJSONObject("vault") ?: invalidJson(), nowMillis),
                    updatedAt = root.requiredLong("updatedAt").takeIf { it >= 0L } ?: invalidJson(),
                )
            }
        }

    /**
     * Counts encoded bytes, not characters: a name containing "é" adds 2 to the total.
     */
    fun vaultUtf8Bytes(vault: AccountSyncVault): Int =
        encodeVault(vault).toByteArray(StandardCharsets.UTF_8).size

    /**
     * requiringOnly sits inside the first argument, so, given left-to-right argument evaluation,
     * unknown keys are rejected before any field is read. Contract rules are checked only after
     * the whole structure parsed.
     */
    private fun decodeVaultObject(obj: JSONObject, nowMillis: Long): AccountSyncVault = AccountSyncContract.requireValid(
        AccountSyncVault(
            version = obj.requiringOnly(VAULT_FIELDS).requiredInt("version"),
            activeId = obj.requiredNullableString("activeId"),
            profiles = obj.requiredArray("profiles").mapObjects { it.toProfile() },
            favorites = obj.requiredArray("favorites").mapObjects(::toFavoriteGroup),
            watchProgress = obj.requiredArray("watchProgress").mapObjects(::toWatchGroup),
            language = obj.requiredString("language"),
            clientUpdatedAt = obj.requiredLong("clientUpdatedAt"),
        ),
        nowMillis,
    )

    private fun toJson(vault: AccountSyncVault): JSONObject = JSONObject()
        .put("version", vault.version)
        .put("activeId", vault.activeId ?: JSONObject.NULL)
        .put("profiles", vault.profiles.toJsonArray { it.toJson() })
        .put("favorites", vault.favorites.toJsonArray { group -> group.toJson { it.toJson() } })
        .put("watchProgress", vault.watchProgress.toJsonArray { group -> group.toJson { it.toJson() } })
        .put("language", vault.language)
        .put("clientUpdatedAt", vault.clientUpdatedAt)

    private fun AccountSyncProfile.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("type", type)
        .put("name", name)

    /**
     * Null optional fields are omitted; the decoders treat a missing key and a JSON null the same
     * way.
     */
    private fun AccountSyncFavorite.toJson(): JSONObject = JSONObject()
        .put("ref", ref)
        .put("kind", kind)
        .putOptional("title", title)
        .putOptional("category", category)
        .putOptional("parentRef", parentRef)
        .putOptional("showTitle", showTitle)
        .putOptional("season", season)
        .putOptional("episode", episode)

    private fun AccountSyncWatch.toJson(): JSONObject = JSONObject()
        .put("ref", ref)
        .put("kind", kind)
        .put("position", position)
        .putOptional("duration", duration)
        .put("updatedAt", updatedAt)
        .putOptional("parentRef", parentRef)
        .putOptional("title", title)
        .putOptional("completedAt", completedAt)
        .putOptional("showTitle", showTitle)
        .putOptional("season", season)
        .putOptional("episode", episode)

    /**
     * Shared by both group kinds; the caller supplies the per-record encoder.
     */
    private fun <T> AccountSyncRecordGroup<T>.toJson(recordEncoder: (T) -> JSONObject): JSONObject =
        JSONObject()
            .put("version", version)
            .put("listId", listId)
            .put("records", records.toJsonArray(recordEncoder))

    private fun JSONObject.toProfile(): AccountSyncProfile = AccountSyncProfile(
        id = requiringOnly(PROFILE_FIELDS).requiredString("id"),
        type = requiredString("type"),
        name = requiredString("name"),
    )

    private fun JSONObject.toFavorite(): AccountSyncFavorite = AccountSyncFavorite(
        ref = requiringOnly(FAVORITE_FIELDS).requiredString("ref"),
        kind = requiredString("kind"),
        title = optionalString("title"),
        category = optionalString("category"),
        parentRef = optionalString("parentRef"),
        showTitle = optionalString("showTitle"),
        season = optionalInt("season"),
        episode = optionalInt("episode"),
    )

    private fun JSONObject.toWatch(): AccountSyncWatch = AccountSyncWatch(
        ref = requiringOnly(WATCH_FIELDS).requiredString("ref"),
        kind = requiredString("kind"),
        position = requiredInt("position"),
        duration = optionalInt("duration"),
        updatedAt = requiredLong("updatedAt"),
        parentRef = optionalString("parentRef"),
        title = optionalString("title"),
        completedAt = optionalLong("completedAt"),
        showTitle = optionalString("showTitle"),
        season = optionalInt("season"),
        episode = optionalInt("episode"),
    )

    /**
     * Identical to toWatchGroup except for the record decoder applied to each element of records.
     */
    private fun toFavoriteGroup(obj: JSONObject): AccountSyncRecordGroup<AccountSyncFavorite> = obj
        .requiringOnly(GROUP_FIELDS)
        .let { group ->
            AccountSyncRecordGroup(
                version = group.requiredInt("version"),
                listId = group.requiredString("listId"),
                records = group.requiredArray("records").mapObjects { it.toFavorite() },
            )
        }

    private fun toWatchGroup(obj: JSONObject): AccountSyncRecordGroup<AccountSyncWatch> = obj
        .requiringOnly(GROUP_FIELDS)
        .let { group ->
            AccountSyncRecordGroup(
                version = group.requiredInt("version"),
                listId = group.requiredString("listId"),
                records = group.requiredArray("records").mapObjects { it.toWatch() },
            )
        }

    // Rejects any object carrying a key outside the allowed set.
    private fun JSONObject.requiringOnly(allowed: Set<String>): JSONObject {
        val keys = keys()
        while (keys.hasNext()) {
            if (keys.next() !in allowed) {
                invalidJson()
            }
        }
        return this
    }

    private fun JSONObject.requirePresent(field: String) {
        if (!has(field)) {
            invalidJson()
        }
    }

    private fun JSONObject.requiredString(field: String): String {
        requirePresent(field)
        // No coercion takes place: a number such as 5 is rejected rather than turned into "5", and
        // a JSON null is rejected too.
        return opt(field) as? String ?: invalidJson()
    }

    private fun JSONObject.requiredNullableString(field: String): String? {
        requirePresent(field)
        // isNull is true for JSONObject.NULL, so an explicit null gives null, while a missing key
        // has already failed requirePresent.
        return if (isNull(field)) null else opt(field) as? String ?: invalidJson()
    }

    /**
     * A missing key or null gives null, but a present value of the wrong type still fails.
     */
    private fun JSONObject.optionalString(field: String): String? =
        if (!has(field) || isNull(field)) null else opt(field) as? String ?: invalidJson()

    /**
     * Example: 3000000000 passes requiredLong but exceeds Int.MAX_VALUE (2147483647), so takeIf
     * yields null and decoding fails.
     */
    private fun JSONObject.requiredInt(field: String): Int =
        requiredLong(field).takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: invalidJson()

    private fun JSONObject.optionalInt(field: String): Int? =
        if (!has(field) || isNull(field)) null else {
            // A fractional value such as 2.5 makes exactLong return null, which is rejected on the
            // next line.
            val value = opt(field).exactLong()
            if (value == null || value !in Int.MIN_VALUE..Int.MAX_VALUE) invalidJson()
            value.toInt()
        }

    private fun JSONObject.requiredLong(field: String): Long {
        requirePresent(field)
        return opt(field).exactLong() ?: invalidJson()
    }

    private fun JSONObject.optionalLong(field: String): Long? =
        if (!has(field) || isNull(field)) null else opt(field).exactLong() ?: invalidJson()

    private fun JSONObject.requiredArray(field: String): JSONArray {
        requirePresent(field)
        return opt(field) as? JSONArray ?: invalidJson()
    }

    /**
     * Order is preserved, and an element that is not an object, including a JSON null, fails the
     * whole array.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> = buildList {
        repeat(length()) { index -> add(transform(opt(index) as? JSONObject ?: invalidJson())) }
    }

    // Only integral JSON numbers are accepted; fractional values yield null.
    private fun Any?.exactLong(): Long? = when (this) {
        is Byte -> toLong()
        is Short -> toLong()
        is Int -> toLong()
        is Long -> this
        else -> null
    }

    /**
     * Accepts any boxed value, so the same helper serves optional String, Int and Long fields.
     */
    private fun JSONObject.putOptional(field: String, value: Any?): JSONObject =
        if (value == null) this else put(field, value)

    private fun <T> Iterable<T>.toJsonArray(transform: (T) -> JSONObject): JSONArray {
        val array = JSONArray()
        forEach { array.put(transform(it)) }
        return array
    }

    /**
     * All exceptions, including JSONException from unparsable text and contract failures, are
     * replaced by a new AccountSyncJsonException with no cause attached. Callers therefore need to
     * catch only this one type.
     */
    private inline fun <T> protectDecode(block: () -> T): T = try {
        block()
    } catch (_: AccountSyncJsonException) {
        throw AccountSyncJsonException()
    } catch (_: AccountSyncContractException) {
        throw AccountSyncJsonException()
    } catch (_: Exception) {
        throw AccountSyncJsonException()
    }

    /**
     * The Nothing return type lets this call stand on the right of ?: or as a branch value in any
     * expression.
     */
    private fun invalidJson(): Nothing = throw AccountSyncJsonException()
}

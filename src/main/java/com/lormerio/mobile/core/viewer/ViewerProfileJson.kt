/*
 * Converts a ViewerProfileState to and from JSON. encode writes the version, the active viewer id
 * and each profile, with the avatar as its lowercase enum name and list ids sorted. decode reads
 * that shape strictly, returns null on any failure, and maps the legacy primary id to the current
 * one.
 */
package com.lormerio.mobile.core.viewer

import org.json.JSONArray
import org.json.JSONObject

object ViewerProfileJson {
    private const val LEGACY_PRIMARY_ID = "viewer_primary"
    fun encode(state: ViewerProfileState): String {
        val profiles = JSONArray()
        // List ids are sorted so that the same set always encodes to the same string.
        state.profiles.forEach { viewer ->
            profiles.put(JSONObject()
                .put("id", viewer.id)
                .put("name", viewer.name)
                .put("avatar", viewer.avatar.name.lowercase())
                .put("assignedListIds", JSONArray(viewer.assignedListIds.sorted())))
        }
        return JSONObject()
            .put("version", state.version)
            .put("activeViewerId", state.activeViewerId)
            .put("profiles", profiles)
            .toString()
    }
    /**
     * Any exception inside the block becomes null: malformed JSON, an extra key, a missing field,
     * a wrong type, an unknown avatar, or a state that fails ViewerProfileState's init checks.
     */
    fun decode(raw: String): ViewerProfileState? = runCatching {
        val root = JSONObject(raw)
        root.requireOnly("version", "activeViewerId", "profiles")
        val profiles = root.requiredArray("profiles").mapObjects {
            it.requireOnly("id", "name", "avatar", "assignedListIds")
            // The avatar matches an enum name ignoring case, so the lowercase form that encode
            // writes is accepted. Repeated list ids collapse into the set.
            ViewerProfile(
                id = it.requiredString("id").canonicalViewerId(),
                name = it.requiredString("name"),
                avatar = ViewerAvatar.entries.firstOrNull { avatar -> avatar.name.equals(it.requiredString("avatar"), ignoreCase = true) } ?: throw IllegalArgumentException("Invalid viewer avatar"),
                assignedListIds = it.requiredArray("assignedListIds").mapStrings().toSet()
            )
        }
        ViewerProfileState(
            version = root.requiredInt("version"),
            profiles = profiles,
            activeViewerId = root.requiredString("activeViewerId").canonicalViewerId()
        )
    }.getOrNull()

    // Older data stored the primary viewer under a fixed legacy id.
    private fun String.canonicalViewerId() = if (this == LEGACY_PRIMARY_ID) ViewerProfile.PRIMARY_ID else this
    /**
     * This fails only on keys outside names. Absent keys pass here and are rejected later by the
     * required helpers.
     */
    private fun JSONObject.requireOnly(vararg names: String) {
        val allowed = names.toSet()
        require(keys().asSequence().all { it in allowed })
    }
    private fun JSONObject.requiredString(name: String) = opt(name) as? String ?: throw IllegalArgumentException("Invalid viewer string")
    /**
     * Any JSON number is accepted and truncated, so 1.9 reads as version 1.
     */
    private fun JSONObject.requiredInt(name: String) = (opt(name) as? Number)?.toInt() ?: throw IllegalArgumentException("Invalid viewer integer")

    private fun JSONObject.requiredArray(name: String) = opt(name) as? JSONArray ?: throw IllegalArgumentException("Invalid viewer array")

    private fun JSONArray.mapObjects(transform: (JSONObject) -> ViewerProfile) = List(length()) { transform(opt(it) as? JSONObject ?: throw IllegalArgumentException("Invalid viewer object")) }

    private fun JSONArray.mapStrings() = List(length()) { opt(it) as? String ?: throw IllegalArgumentException("Invalid viewer assignment") }
}

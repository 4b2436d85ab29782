/*
 * Keeps the viewer profile state in a StateFlow, seeded from persistence or the default state, and
 * runs every read and change under one lock. Each change checks the current snapshot, builds a
 * candidate state and passes it to persist. persist saves the candidate before publishing it, so a
 * save that throws leaves the flow unchanged. Profile construction runs inside runCatching, so a
 * check that fails in ViewerProfile's init becomes a null or false result rather than an
 * exception.
 */
package com.lormerio.mobile.core.viewer

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owns the selected local viewer and guarantees all-or-nothing profile changes. */
class DefaultViewerProfileStore(
    private val persistence: ViewerProfilePersistence,
) : ViewerProfileStore {
    private val lock = Any()
    private val mutableState = MutableStateFlow(persistence.load() ?: ViewerProfileState.DEFAULT)
    override val state: StateFlow<ViewerProfileState> = mutableState.asStateFlow()

    override fun select(viewerId: String): Boolean = synchronized(lock) {
        // Selecting an unknown id leaves the state untouched and returns false.
        if (mutableState.value.profiles.none { it.id == viewerId }) return false
        persist(mutableState.value.copy(activeViewerId = viewerId))
        true
    }

    override fun create(
        name: String,
        avatar: ViewerAvatar,
        assignedListIds: Set<String>,
        ownedListIds: Set<String>,
    ): ViewerProfile? = synchronized(lock) {
        val current = mutableState.value
        // At most 8 viewer profiles.
        if (current.profiles.size >= 8) return@synchronized null
        // Every assigned list must also be an owned list; for example, assigned {a,b} with owned
        // {a} is rejected.
        if (!ownedListIds.containsAll(assignedListIds)) return@synchronized null
        // A blank, overlong or control-character name, or too many assignments, makes
        // ViewerProfile's init throw; runCatching turns that into a null result.
        val profile = runCatching {
            ViewerProfile(
                id = "viewer_" + UUID.randomUUID().toString().replace("-", ""),
                name = name.trim(),
                avatar = avatar,
                assignedListIds = assignedListIds.toSortedSet(),
            )
        }.getOrNull() ?: return@synchronized null
        // The new profile is appended and at once becomes the active viewer.
        persist(current.copy(profiles = current.profiles + profile, activeViewerId = profile.id))
        profile
    }

    override fun update(
        viewerId: String,
        name: String,
        avatar: ViewerAvatar,
        assignedListIds: Set<String>,
        ownedListIds: Set<String>,
    ): Boolean = synchronized(lock) {
        val current = mutableState.value
        val index = current.profiles.indexOfFirst { it.id == viewerId }
        if (index < 0 || !ownedListIds.containsAll(assignedListIds)) return@synchronized false
        val previous = current.profiles[index]
        val updated = runCatching {
            previous.copy(
                name = name.trim(),
                avatar = avatar,
                assignedListIds = if (previous.isPrimary) emptySet() else assignedListIds.toSortedSet(),
            )
        }.getOrNull() ?: return@synchronized false
        // The profile is replaced at the same index, so profile order is preserved.
        persist(current.copy(profiles = current.profiles.toMutableList().also { it[index] = updated }))
        true
    }

    override fun remove(viewerId: String): Boolean = synchronized(lock) {
        // The primary profile can never be removed.
        if (viewerId == ViewerProfile.PRIMARY_ID) return@synchronized false
        val current = mutableState.value
        if (current.profiles.none { it.id == viewerId }) return@synchronized false
        val remaining = current.profiles.filterNot { it.id == viewerId }
        persist(
            current.copy(
                profiles = remaining,
                activeViewerId = if (current.activeViewerId == viewerId) {
                    ViewerProfile.PRIMARY_ID
                } else {
                    current.activeViewerId
                },
            ),
        )
        true
    }

    override fun removeList(listId: String) = synchronized(lock) {
        // ViewerProfile only accepts assigned ids that match this pattern, so a non-matching id
        // can be in no assignment and is ignored.
        if (!ViewerProfile.ID_PATTERN.matches(listId)) return@synchronized
        val current = mutableState.value
        val updated = current.profiles.map { profile ->
            if (profile.isPrimary || listId !in profile.assignedListIds) {
                profile
            } else {
                profile.copy(assignedListIds = profile.assignedListIds - listId)
            }
        }
        // The save is skipped when no profile held the list.
        if (updated != current.profiles) {
            persist(current.copy(profiles = updated))
        }
    }

    override fun visibleListIds(viewerId: String, activeListIds: Set<String>): Set<String> =
        synchronized(lock) {
            val profile = mutableState.value.profiles.firstOrNull { it.id == viewerId }
            when {
                profile == null -> emptySet()
                // The primary viewer sees every active list; other viewers see only those assigned
                // lists that are still active, so assigned {a,c} with active {a,b} gives {a}.
                profile.isPrimary -> activeListIds
                else -> profile.assignedListIds intersect activeListIds
            }
        }

    private fun persist(candidate: ViewerProfileState) {
        // The save comes first, so a failed save never publishes an unsaved state.
        persistence.save(candidate)
        mutableState.value = candidate
    }
}

/*
 * Converts a local library snapshot to account-sync record groups and back, with one group per
 * list keyed by its list id. Export keeps only lists of the primary viewer and sends favorites and
 * watch progress as two separate group lists. Import checks versions and list-id uniqueness first,
 * then maps each record, translating media kinds through their wire values. It then merges both
 * group lists into one snapshot, with lists sorted by id.
 */
package com.lormerio.mobile.core.library

import com.lormerio.mobile.core.sync.AccountSyncFavorite
import com.lormerio.mobile.core.sync.AccountSyncRecordGroup
import com.lormerio.mobile.core.sync.AccountSyncWatch

/** Converts local library state to and from account-sync record groups. */
object LocalLibrarySyncMapper {
    /**
     * Lists of other viewers are dropped, and input order is kept; a list with no favorites still
     * yields a group with empty records.
     */
    fun favoriteGroups(snapshot: LocalLibrarySnapshot): List<AccountSyncRecordGroup<AccountSyncFavorite>> =
        snapshot.lists
            .filter { it.viewerId == LocalLibrarySnapshot.PRIMARY_VIEWER_ID }
            .map { list ->
                AccountSyncRecordGroup(
                    listId = list.listId,
                    records = list.favorites.map { favorite -> favorite.toSyncRecord() },
                )
            }

    /**
     * Uses the same viewer filter as favoriteGroups, so one list id usually appears in both
     * exports.
     */
    fun watchGroups(snapshot: LocalLibrarySnapshot): List<AccountSyncRecordGroup<AccountSyncWatch>> =
        snapshot.lists
            .filter { it.viewerId == LocalLibrarySnapshot.PRIMARY_VIEWER_ID }
            .map { list ->
                AccountSyncRecordGroup(
                    listId = list.listId,
                    records = list.watchProgress.map { progress -> progress.toSyncRecord() },
                )
            }

    /**
     * Any failed check throws IllegalArgumentException before a snapshot is built, so bad input
     * never yields a partial result.
     */
    fun fromSyncGroups(
        favorites: List<AccountSyncRecordGroup<AccountSyncFavorite>>,
        watchProgress: List<AccountSyncRecordGroup<AccountSyncWatch>>,
    ): LocalLibrarySnapshot {
        // An empty group list passes, since all on an empty collection is true.
        require(favorites.all { it.version == 1 }) {
            "Unsupported favorite group version"
        }
        require(watchProgress.all { it.version == 1 }) {
            "Unsupported progress group version"
        }
        // Without this check, associate below would silently keep only the last group for a
        // repeated list id.
        require(favorites.distinctBy { it.listId }.size == favorites.size) {
            "Duplicate favorite group"
        }
        require(watchProgress.distinctBy { it.listId }.size == watchProgress.size) {
            "Duplicate progress group"
        }

        val favoritesByList = favorites.associate { group ->
            group.listId to group.records.map { favorite -> favorite.toLocalRecord() }
        }
        val watchByList = watchProgress.associate { group ->
            group.listId to group.records.map { progress -> progress.toLocalRecord() }
        }
        // Example: favorites for "b" and progress for "a" and "b" give lists a then b, and list a
        // gets empty favorites through orEmpty.
        val listIds = (favoritesByList.keys + watchByList.keys).sorted()
        return LocalLibrarySnapshot(
            lists = listIds.map { listId ->
                LocalLibraryList(
                    listId = listId,
                    viewerId = LocalLibrarySnapshot.PRIMARY_VIEWER_ID,
                    favorites = favoritesByList[listId].orEmpty(),
                    watchProgress = watchByList[listId].orEmpty(),
                )
            },
        )
    }

    /**
     * Fields copy across by name; only kind is changed, into its wire value.
     */
    private fun LocalFavoriteRecord.toSyncRecord(): AccountSyncFavorite =
        AccountSyncFavorite(
            ref = ref,
            kind = kind.wireValue,
            title = title,
            category = category,
            parentRef = parentRef,
            showTitle = showTitle,
            season = season,
            episode = episode,
        )

    /**
     * The local seconds and millisecond values pass through unchanged into the shorter wire field
     * names.
     */
    private fun LocalVodProgressRecord.toSyncRecord(): AccountSyncWatch =
        AccountSyncWatch(
            ref = ref,
            kind = kind.wireValue,
            position = positionSeconds,
            duration = durationSeconds,
            updatedAt = updatedAtMillis,
            parentRef = parentRef,
            title = title,
            completedAt = completedAtMillis,
            showTitle = showTitle,
            season = season,
            episode = episode,
        )

    /**
     * If fromWireValue returns null for an unknown kind, requireNotNull throws and the whole
     * fromSyncGroups call fails.
     */
    private fun AccountSyncFavorite.toLocalRecord(): LocalFavoriteRecord =
        LocalFavoriteRecord(
            ref = ref,
            kind = requireNotNull(FavoriteMediaKind.fromWireValue(kind)) {
                "Invalid synchronized favorite kind"
            },
            title = title,
            category = category,
            parentRef = parentRef,
            showTitle = showTitle,
            season = season,
            episode = episode,
        )

    /**
     * An unknown progress kind fails the same way as an unknown favorite kind.
     */
    private fun AccountSyncWatch.toLocalRecord(): LocalVodProgressRecord =
        LocalVodProgressRecord(
            ref = ref,
            kind = requireNotNull(VodMediaKind.fromWireValue(kind)) {
                "Invalid synchronized progress kind"
            },
            positionSeconds = position,
            durationSeconds = duration,
            updatedAtMillis = updatedAt,
            completedAtMillis = completedAt,
            parentRef = parentRef,
            title = title,
            showTitle = showTitle,
            season = season,
            episode = episode,
        )
}

package com.lormerio.mobile.core.sync

import com.lormerio.mobile.core.model.CanonicalSyncIds
import com.lormerio.mobile.core.model.MediaKind

/**
 * App-side account sync contract for vault schema version 3.
 */

object AccountSyncContract {
    const val API_PATH = "/api/sync"
    const val VAULT_VERSION = 3
    const val RECORD_GROUP_VERSION = 1

    const val MAX_PROFILES = 12
    const val MAX_FAVORITES_PER_PROFILE = 200
    const val MAX_WATCH_PER_PROFILE = 24

    // Exclusive transport boundary: vaults smaller than this UTF-8 byte count are
    // accepted; exactly this byte count or more is rejected.
    const val MAX_VAULT_BYTES_EXCLUSIVE = 64 * 1024 - 1024

    private const val MAX_PROFILE_NAME = 120
    private const val MAX_LABEL = 160
    private const val MIN_UNIX_MILLISECONDS = 946_684_800_000L
    private const val SERVER_CLOCK_SKEW_MILLISECONDS = 5L * 60L * 1000L
    private const val MAX_PLAYBACK_SECONDS = 604_800
    private const val MAX_SEASON = 10_000
    private const val MAX_EPISODE = 100_000

    val supportedLanguages: Set<String> = setOf("es", "en", "fr", "de", "it", "pt")
    private val identifierPattern = Regex("^[A-Za-z0-9_-]{1,80}$")
    private val controlPattern = Regex("[\\u0000-\\u001F\\u007F]")

    // Rejects URL or credential-looking text.
    private val sourceLeakPattern = Regex(
        "https?://|(?:password|passwd|contrase(?:n|ñ)a|token|secret|username|usuario)\\s*[:=]",
        RegexOption.IGNORE_CASE
    )

    fun validate(
        vault: AccountSyncVault,
        nowMillis: Long = System.currentTimeMillis(),
        enforceTransportLimit: Boolean = true
    ): AccountSyncValidationResult {
        // A linked set keeps issues in the order the checks run below and records each issue once,
        // so a vault with several bad profiles still yields a single INVALID_PROFILE; every check
        // runs, so the result lists all problems, not just the first.
        val issues = linkedSetOf<AccountSyncValidationIssue>()
        if (vault.version != VAULT_VERSION) {
            issues += AccountSyncValidationIssue.INVALID_VERSION
        }
        // MAX_PROFILES is 12, so 13 profiles are flagged; the size check does not stop later
        // checks from also inspecting each profile.
        if (vault.profiles.size > MAX_PROFILES) {
            issues += AccountSyncValidationIssue.TOO_MANY_PROFILES
        }
        val profileIds = vault.profiles.map(AccountSyncProfile::id)
        // Two profiles sharing an id shrink the distinct list, e.g. ids [a, b, a] give 2 distinct
        // against 3 and flag the vault.
        if (profileIds.distinct().size != profileIds.size) {
            issues += AccountSyncValidationIssue.DUPLICATE_PROFILE_ID
        }
        if (vault.profiles.any { !validProfile(it) }) {
            issues += AccountSyncValidationIssue.INVALID_PROFILE
        }
        val profileIdSet = profileIds.toSet()
        // Maps profile id to source type so record references can be checked against their owning
        // profile's type; with duplicate ids the last profile's type wins here, but the vault is
        // already flagged above.
        val profileTypes = vault.profiles.associate { it.id to it.type }

        // Only null or an id present in this same vault is valid.
        if (vault.activeId != null && vault.activeId !in profileIdSet) {
            issues += AccountSyncValidationIssue.INVALID_ACTIVE_ID
        }

        // A group count above the profile count cannot all be backed by distinct profiles, so this
        // is flagged before checking which ids the groups name.
        if (vault.favorites.size > MAX_PROFILES || vault.favorites.size > vault.profiles.size) {
            issues += AccountSyncValidationIssue.TOO_MANY_FAVORITE_GROUPS
        }
        // Favorite groups must have unique list ids that each name a profile here, and every
        // record must match that profile's source type.
        if (!validFavoriteGroups(vault.favorites, profileTypes)) {
            issues += AccountSyncValidationIssue.INVALID_FAVORITE_GROUP
        }
        if (vault.watchProgress.size > MAX_PROFILES || vault.watchProgress.size > vault.profiles.size) {
            issues += AccountSyncValidationIssue.TOO_MANY_WATCH_GROUPS
        }
        // nowMillis is passed through because watch timestamps are bounded by the same skewed
        // clock limit as the vault timestamp.
        if (!validWatchGroups(vault.watchProgress, profileTypes, nowMillis)) {
            issues += AccountSyncValidationIssue.INVALID_WATCH_GROUP
        }
        if (vault.language !in supportedLanguages) {
            issues += AccountSyncValidationIssue.INVALID_LANGUAGE
        }
        // The client timestamp may run ahead of the clock by at most the allowed skew.
        if (vault.clientUpdatedAt !in 0..maximumServerTimestamp(nowMillis)) {
            // For nowMillis = 1_000_000 the accepted range is 0..1_300_000, since the skew is 5 ×
            // 60 × 1000 = 300_000 ms; negative timestamps are always rejected.
            issues += AccountSyncValidationIssue.INVALID_CLIENT_TIMESTAMP
        }
        // Measures the serialized vault, so this is the most expensive check; passing
        // enforceTransportLimit = false skips it.
        if (enforceTransportLimit && AccountSyncJson.vaultUtf8Bytes(vault) >= MAX_VAULT_BYTES_EXCLUSIVE) {
            issues += AccountSyncValidationIssue.TRANSPORT_TOO_LARGE
        }
        return AccountSyncValidationResult(issues)
    }

    fun isValid(
        vault: AccountSyncVault,
        nowMillis: Long = System.currentTimeMillis(),
        enforceTransportLimit: Boolean = true
    ): Boolean = validate(vault, nowMillis, enforceTransportLimit).isValid

    fun requireValid(
        vault: AccountSyncVault,
        nowMillis: Long = System.currentTimeMillis(),
        enforceTransportLimit: Boolean = true
    ): AccountSyncVault {
        val result = validate(vault, nowMillis, enforceTransportLimit)
        // The exception carries the full issue set from validate, not only the first failure.
        if (!result.isValid) throw AccountSyncContractException(result.issues)
        // Returns the same instance it was given, so callers can validate inline, as merge does
        // with its result.
        return vault
    }

    /**
     * Client-side two-way policy. The local vault wins the account baseline only when
     * its client timestamp is newer; watch progress from both vaults is merged per
     * retained profile.
     */
    fun merge(
        remote: AccountSyncVault?,
        local: AccountSyncVault,
        nowMillis: Long = System.currentTimeMillis()
    ): AccountSyncVault {
        // The local vault is checked first, so an invalid local vault throws even when there is no
        // remote copy.
        requireValid(local, nowMillis)
        // With no remote copy the result is the local vault reordered and trimmed by normalized,
        // keeping its own clientUpdatedAt.
        if (remote == null) return normalized(local)
        requireValid(remote, nowMillis)
        // The comparison is strict, so on equal timestamps the remote vault becomes the baseline;
        // profiles, favorites, language and active id all come from the baseline only.
        val baseline = if (local.clientUpdatedAt > remote.clientUpdatedAt) local else remote

        // Only the baseline's profiles survive, so watch groups from the other vault for profiles
        // it lacks are dropped during the merge.
        val profileIds = baseline.profiles.map(AccountSyncProfile::id).toSet()
        // Profiles, favorite groups and favorite records are sorted, so two devices merging the
        // same inputs produce identical ordering.
        val merged = baseline.copy(
            profiles = baseline.profiles.sortedBy(AccountSyncProfile::id),
            favorites = baseline.favorites
                .filter { it.listId in profileIds }
                .sortedBy(AccountSyncRecordGroup<AccountSyncFavorite>::listId)
                .map { group ->
                    group.copy(records = group.records.sortedBy(::favoriteKey))
                },
            watchProgress = mergeWatchProgress(remote.watchProgress, local.watchProgress, profileIds),
            clientUpdatedAt = maxOf(remote.clientUpdatedAt, local.clientUpdatedAt)
        )
        // The merged vault is validated again, including the transport limit, so merge can throw
        // even when both inputs were valid, e.g. if combining watch records makes the serialized
        // vault too large.
        return requireValid(merged, nowMillis)
    }

    /**
     * Gives a lone local vault the same ordering and watch-progress trimming that merge applies,
     * without changing its timestamp.
     */
    private fun normalized(vault: AccountSyncVault): AccountSyncVault {
        val profileIds = vault.profiles.map(AccountSyncProfile::id).toSet()
        return vault.copy(
            profiles = vault.profiles.sortedBy(AccountSyncProfile::id),
            favorites = vault.favorites
                .sortedBy(AccountSyncRecordGroup<AccountSyncFavorite>::listId)
                .map { group ->
                    group.copy(records = group.records.sortedBy(::favoriteKey))
                },
            watchProgress = mergeWatchProgress(emptyList(), vault.watchProgress, profileIds)
        )
    }

    private fun mergeWatchProgress(
        remote: List<AccountSyncRecordGroup<AccountSyncWatch>>,
        local: List<AccountSyncRecordGroup<AccountSyncWatch>>,
        retainedProfileIds: Set<String>
    ): List<AccountSyncRecordGroup<AccountSyncWatch>> {
        // Outer key is the profile id and inner key is the kind:ref watch key, so one record per
        // title survives per profile.
        val byList = linkedMapOf<String, MutableMap<String, AccountSyncWatch>>()
        fun ingest(groups: List<AccountSyncRecordGroup<AccountSyncWatch>>) {
            // Groups for profiles outside the retained set are ignored entirely.
            groups.filter { it.listId in retainedProfileIds }.forEach { group ->
                val records = byList.getOrPut(group.listId) { linkedMapOf() }
                group.records.forEach { candidate ->
                    val key = watchKey(candidate)
                    val current = records[key]
                    // A later arrival replaces the stored record only when candidateWins says so;
                    // on a full tie the earlier record stays.
                    if (current == null || candidateWins(candidate, current)) {
                        records[key] = candidate
                    }
                }
            }
        }
        // Remote is ingested before local, so on equal updatedAt and equal completion state the
        // remote record is kept.
        ingest(remote)
        ingest(local)

        // Output groups follow sorted profile ids, and profiles with no surviving records get no
        // group at all.
        return retainedProfileIds.sorted().mapNotNull { profileId ->
            val winners = byList[profileId]
                ?.values
                ?.sortedWith(
                    compareByDescending<AccountSyncWatch> { it.updatedAt }
                        .thenByDescending { it.completedAt != null }
                        .thenBy { watchKey(it) }
                )
                ?.take(MAX_WATCH_PER_PROFILE)
                .orEmpty()
            winners.takeIf { it.isNotEmpty() }?.let {
                AccountSyncRecordGroup(listId = profileId, records = it)
            }
        }
    }

    /**
     * Example: both records have updatedAt 500, the current one has no completedAt and the
     * candidate has completedAt 600, so the candidate wins; with completedAt 600 on both, the
     * current record stays.
     */
    private fun candidateWins(candidate: AccountSyncWatch, current: AccountSyncWatch): Boolean {
        if (candidate.updatedAt != current.updatedAt) return candidate.updatedAt > current.updatedAt
        val candidateCompleted = candidate.completedAt != null
        val currentCompleted = current.completedAt != null
        if (candidateCompleted != currentCompleted) return candidateCompleted
        return false
    }

    /**
     * A profile needs an id of 1 to 80 letters, digits, underscores or hyphens, a type of m3u or
     * xtream, and a non-blank name of at most 120 characters with no control or credential-like
     * text.
     */
    private fun validProfile(profile: AccountSyncProfile): Boolean =
        identifierPattern.matches(profile.id) &&
            profile.type in setOf("m3u", "xtream") &&
            validRequiredLabel(profile.name, MAX_PROFILE_NAME)

    private fun validFavoriteGroups(
        groups: List<AccountSyncRecordGroup<AccountSyncFavorite>>,
        profileTypes: Map<String, String>
    ): Boolean {
        // A repeated list id fails the whole set at once.
        if (groups.map(AccountSyncRecordGroup<AccountSyncFavorite>::listId).distinct().size != groups.size) return false
        return groups.all { group ->
            val profileType = profileTypes[group.listId] ?: return@all false
            group.version == RECORD_GROUP_VERSION &&
                group.records.size <= MAX_FAVORITES_PER_PROFILE &&
                group.records.map(::favoriteKey).distinct().size == group.records.size &&
                group.records.all { record -> validFavorite(record, profileType) }
        }
    }

    private fun validFavorite(
        record: AccountSyncFavorite,
        profileType: String
    ): Boolean {
        // validReference also returns false for kinds with no matching MediaKind sync value, so
        // the explicit kind list narrows what favorites accept.
        if (!validReference(record.ref, record.kind, profileType) ||
            record.kind !in setOf("live", "movie", "series", "seriesEpisode") ||
            !validOptionalLabel(record.title) ||
            !validOptionalLabel(record.category)
        ) return false
        return if (record.kind == "seriesEpisode") {
            // For favorites a missing parentRef passes because null yields null, which is not
            // false; only a parentRef that is present and invalid fails.
            record.parentRef?.let { validReference(it, "series", profileType) } != false &&
                validOptionalLabel(record.showTitle) &&
                validSeason(record.season) &&
                validEpisode(record.episode)
        } else {
            // Non-episode favorites must leave every episode field null, so a movie with a season
            // number is rejected.
            record.parentRef == null &&
                record.showTitle == null &&
                record.season == null &&
                record.episode == null
        }
    }

    private fun validWatchGroups(
        groups: List<AccountSyncRecordGroup<AccountSyncWatch>>,
        profileTypes: Map<String, String>,
        nowMillis: Long
    ): Boolean {
        // Same group rules as favorites, but with a cap of 24 records and watch-specific record
        // checks.
        if (groups.map(AccountSyncRecordGroup<AccountSyncWatch>::listId).distinct().size != groups.size) return false
        return groups.all { group ->
            val profileType = profileTypes[group.listId] ?: return@all false
            group.version == RECORD_GROUP_VERSION &&
                group.records.size <= MAX_WATCH_PER_PROFILE &&
                group.records.map(::watchKey).distinct().size == group.records.size &&
                group.records.all { record -> validWatch(record, profileType, nowMillis) }
        }
    }

    private fun validWatch(
        record: AccountSyncWatch,
        profileType: String,
        nowMillis: Long
    ): Boolean {
        // updatedAt and completedAt share this range, whose upper end allows the same skew as the
        // vault timestamp.
        val acceptedTimestamps = MIN_UNIX_MILLISECONDS..maximumServerTimestamp(nowMillis)
        // Only movies and episodes can carry progress; live and series entries are rejected.
        // Position is required and duration is optional, both within 0..604_800.
        if (record.kind !in setOf("movie", "seriesEpisode") ||
            !validReference(record.ref, record.kind, profileType) ||
            record.position !in 0..MAX_PLAYBACK_SECONDS ||
            record.duration?.let { it !in 0..MAX_PLAYBACK_SECONDS } == true ||
            record.updatedAt !in acceptedTimestamps ||
            record.completedAt?.let { it !in acceptedTimestamps } == true ||
            !validOptionalLabel(record.title)
        ) return false
        return if (record.kind == "seriesEpisode") {
            // Watched episodes must name their series.
            record.parentRef?.let { validReference(it, "series", profileType) } == true &&
                validOptionalLabel(record.showTitle) &&
                validSeason(record.season) &&
                validEpisode(record.episode)
        } else {
            record.parentRef == null &&
                record.showTitle == null &&
                record.season == null &&
                record.episode == null
        }
    }

    private fun validReference(value: String, expectedKind: String, expectedSourceType: String): Boolean {
        // Control characters and URL or credential-like text reject a reference before its shape
        // is checked.
        if (controlPattern.containsMatchIn(value) || sourceLeakPattern.containsMatchIn(value)) return false
        val kind = MediaKind.entries.firstOrNull { it.syncValue == expectedKind } ?: return false
        // The reference must be prefixed by the owning profile's type, e.g. an xtream profile's
        // references start with "xtream:v1:", and must also pass the canonical check for the
        // resolved kind.
        return value.startsWith("$expectedSourceType:v1:") &&
            CanonicalSyncIds.isCanonicalForKind(value, kind)
    }

    /**
     * Length is counted in String characters, not UTF-8 bytes.
     */
    private fun validRequiredLabel(value: String, maxLength: Int): Boolean =
        value.isNotBlank() &&
            value.length <= maxLength &&
            !controlPattern.containsMatchIn(value) &&
            !sourceLeakPattern.containsMatchIn(value)

    /**
     * Null is always accepted; otherwise text may be up to 160 characters, and unlike required
     * labels it may be blank.
     */
    private fun validOptionalLabel(value: String?): Boolean =
        value == null || (
            value.length <= MAX_LABEL &&
                !controlPattern.containsMatchIn(value) &&
                !sourceLeakPattern.containsMatchIn(value)
            )

    /**
     * Season 0 is accepted, as is an absent season.
     */
    private fun validSeason(value: Int?): Boolean = value == null || value in 0..MAX_SEASON
    private fun validEpisode(value: Int?): Boolean = value == null || value in 0..MAX_EPISODE
    /**
     * This key defines favorite uniqueness in validation and the record sort order in merge.
     */
    private fun favoriteKey(record: AccountSyncFavorite): String = "${record.kind}:${record.ref}"
    /**
     * This key drives deduplication in mergeWatchProgress and the final tie-break in its sort.
     */
    private fun watchKey(record: AccountSyncWatch): String = "${record.kind}:${record.ref}"

    /**
     * Upper bound for client and watch timestamps, equal to nowMillis plus 300_000 ms of allowed
     * clock skew.
     */
    private fun maximumServerTimestamp(nowMillis: Long): Long {
        val clockSkew = SERVER_CLOCK_SKEW_MILLISECONDS
        // Saturates instead of overflowing near Long.MAX_VALUE.
        return if (nowMillis > Long.MAX_VALUE - clockSkew) Long.MAX_VALUE else nowMillis + clockSkew
    }
}

/*
 * Tests AccountSyncContract, which merges and validates account vaults made of lists, favorites
 * and watch progress. Small builders make one-list vaults with chosen timestamps, favorites and
 * progress records, so each case differs in only a few fields. One test traces how merge chooses
 * between vaults and within progress records. The other checks that validation reports each broken
 * rule and that local favorites reject the same labels.
 */
package com.lormerio.mobile.core

import com.lormerio.mobile.core.library.FavoriteMediaKind
import com.lormerio.mobile.core.library.LocalFavoriteRecord
import com.lormerio.mobile.core.model.CanonicalSyncIds
import com.lormerio.mobile.core.model.M3uIdentityMetadata
import com.lormerio.mobile.core.model.MediaKind
import com.lormerio.mobile.core.sync.AccountSyncContract
import com.lormerio.mobile.core.sync.AccountSyncFavorite
import com.lormerio.mobile.core.sync.AccountSyncProfile
import com.lormerio.mobile.core.sync.AccountSyncRecordGroup
import com.lormerio.mobile.core.sync.AccountSyncValidationIssue
import com.lormerio.mobile.core.sync.AccountSyncVault
import com.lormerio.mobile.core.sync.AccountSyncWatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSyncContractTest {
    /**
     * A fixed clock keeps every timestamp in the cases relative and repeatable.
     */
    private val now = 1_800_000_000_000L
    /**
     * Each number maps to one stable canonical movie id, so equal numbers in both vaults refer to
     * the same item.
     */
    private fun movie(n: Int) = CanonicalSyncIds.forM3u(MediaKind.MOVIE, "movie-$n", M3uIdentityMetadata("x"))
    private fun watch(n: Int, at: Long, completed: Long? = null) = AccountSyncWatch(movie(n), "movie", 10, 100, at, completedAt = completed)
    /**
     * Every vault has the single list p_uno as active; the progress group is left out entirely
     * when there are no records.
     */
    private fun vault(updatedAt: Long, favorites: List<Int> = emptyList(), watched: List<AccountSyncWatch> = emptyList(), name: String = "Lista") = AccountSyncVault(
        activeId = "p_uno",
        profiles = listOf(AccountSyncProfile("p_uno", "m3u", name)),
        favorites = listOf(AccountSyncRecordGroup(listId = "p_uno", records = favorites.map { AccountSyncFavorite(movie(it), "movie") })),
        watchProgress = if (watched.isEmpty()) emptyList() else listOf(AccountSyncRecordGroup(listId = "p_uno", records = watched)),
        language = "es",
        clientUpdatedAt = updatedAt,
    )

    @Test
    fun mergeTakesTheNewerBaselineAndTheNewestProgressPerItem() {
        val remote = vault(now - 10, favorites = listOf(1), watched = listOf(watch(1, now - 50), watch(2, now - 40)), name = "Remota")
        val local = vault(now - 5, favorites = listOf(2), watched = listOf(watch(1, now - 60), watch(3, now - 30)), name = "Local")
        // The local vault is newer (now - 5 against now - 10), so its name and favorites win and
        // the remote favorite 1 is dropped. Progress is combined per item: movie 1 keeps the
        // remote now - 50 over the local now - 60, and records are ordered newest first, giving 3,
        // 2, 1.
        val merged = AccountSyncContract.merge(remote, local, now)
        assertEquals("Local", merged.profiles.single().name)
        assertEquals(listOf(movie(2)), merged.favorites.single().records.map { it.ref })
        assertEquals(listOf(movie(3), movie(2), movie(1)), merged.watchProgress.single().records.map { it.ref })
        assertEquals(now - 50, merged.watchProgress.single().records.single { it.ref == movie(1) }.updatedAt)
        // On equal timestamps the remote vault leads and a completed record wins.
        val tie = AccountSyncContract.merge(vault(now, watched = listOf(watch(4, now - 1))), vault(now, watched = listOf(watch(4, now - 1, completed = now - 1)), name = "Local"), now)
        // With both vaults at now, the remote name Lista is kept.
        assertEquals("Lista", tie.profiles.single().name)
        assertEquals(now - 1, tie.watchProgress.single().records.single().completedAt)
        // Only the 24 newest records per list are kept.
        val crowded = AccountSyncContract.merge(
            vault(now - 1, watched = (1..20).map { watch(it, now - it) }),
            vault(now, watched = (21..40).map { watch(it, now - it) }),
            now,
        )
        // Remote holds movies 1 to 20 at now - 1 to now - 20 and local holds 21 to 40 at now - 21
        // to now - 40, so the 24 newest are movies 1 to 24.
        assertEquals((1..24).map(::movie), crowded.watchProgress.single().records.map { it.ref })
    }

    @Test
    fun validationNamesEveryBrokenRuleAndLocalLabelsFollowIt() {
        // Breaks four rules at once: a timestamp an hour ahead of now, an active id matching no
        // list, an unknown language code and a favorite group holding a hand-written ref.
        val broken = vault(now + 3_600_000, favorites = listOf(1)).copy(
            activeId = "p_otra",
            language = "xx",
            favorites = listOf(AccountSyncRecordGroup(listId = "p_uno", records = listOf(AccountSyncFavorite("xtream:v1:movie:abc", "movie")))),
        )
        assertEquals(
            setOf(
                AccountSyncValidationIssue.INVALID_ACTIVE_ID,
                AccountSyncValidationIssue.INVALID_FAVORITE_GROUP,
                AccountSyncValidationIssue.INVALID_LANGUAGE,
                AccountSyncValidationIssue.INVALID_CLIENT_TIMESTAMP,
            ),
            AccountSyncContract.validate(broken, now).issues,
        )
        // The same vault without these changes passes validation.
        assertTrue(AccountSyncContract.isValid(vault(now, favorites = listOf(1)), now))
        // Merge rejects an invalid local vault with an IllegalArgumentException even when there is
        // no remote vault.
        assertThrows(IllegalArgumentException::class.java) { AccountSyncContract.merge(null, broken, now) }
        // A label the sync contract refuses is refused on the device too.
        val label = AccountSyncFavorite(movie(1), "movie", title = "contraseña: 1234")
        assertTrue(!AccountSyncContract.isValid(vault(now).copy(favorites = listOf(AccountSyncRecordGroup(listId = "p_uno", records = listOf(label)))), now))
        // The local favorite record enforces the rule in its constructor by throwing.
        assertThrows(IllegalArgumentException::class.java) { LocalFavoriteRecord(movie(1), FavoriteMediaKind.MOVIE, title = "contraseña: 1234") }
    }
}

/*
 * Runs both sync generations against a local sync server. v3 plain vaults are exchanged between
 * devices, including a write conflict and deletion. v4 encrypted vaults are checked for migration
 * from v3, recovery-code import, a key mismatch, cancellation, and a key store that cannot open
 * its key. Gateways authenticate with a fixed token that the server treats as the account, and the
 * server is closed after every test.
 */
package com.lormerio.mobile

import androidx.test.core.app.ApplicationProvider
import com.lormerio.mobile.core.library.FavoriteMediaKind
import com.lormerio.mobile.core.library.LocalFavoriteRecord
import com.lormerio.mobile.core.library.LocalLibraryList
import com.lormerio.mobile.core.library.LocalLibrarySnapshot
import com.lormerio.mobile.core.model.CanonicalSyncIds
import com.lormerio.mobile.core.model.M3uIdentityMetadata
import com.lormerio.mobile.core.model.MediaKind
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.security.AndroidAccountSyncKeyStore
import com.lormerio.mobile.core.security.AndroidVaultIdStore
import com.lormerio.mobile.core.sync.AccountSyncCoordinator
import com.lormerio.mobile.core.sync.AccountSyncFavorite
import com.lormerio.mobile.core.sync.AccountSyncGateway
import com.lormerio.mobile.core.sync.AccountSyncOutcome
import com.lormerio.mobile.core.sync.AccountSyncProfile
import com.lormerio.mobile.core.sync.AccountSyncRecordGroup
import com.lormerio.mobile.core.sync.AccountSyncVault
import com.lormerio.mobile.core.sync.AccountSyncWatch
import com.lormerio.mobile.core.sync.OkHttpAccountSyncGateway
import com.lormerio.mobile.core.sync.e2ee.AccountSyncLegacyV3VaultReader
import com.lormerio.mobile.core.sync.e2ee.CanonicalVaultJson
import com.lormerio.mobile.core.sync.e2ee.OkHttpSyncE2eeV4Gateway
import com.lormerio.mobile.core.sync.e2ee.SyncE2eeV4Coordinator
import com.lormerio.mobile.core.sync.e2ee.SyncE2eeV4Failure
import com.lormerio.mobile.core.sync.e2ee.SyncE2eeV4Gateway
import com.lormerio.mobile.core.sync.e2ee.SyncE2eeV4Outcome
import com.lormerio.stubs.AndroidKeyStoreStandIn
import com.lormerio.stubs.StaticIdTokenProvider
import com.lormerio.stubs.SyncServer
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = SyncServer()
    /**
     * Taken once per instance; vault timestamps below are offsets from it, so only their order
     * matters to the merges checked here.
     */
    private val now = System.currentTimeMillis()

    @After
    fun tearDown() = server.close()

    /**
     * Canonical M3U ids derived from a movie title alone, used as record refs.
     */
    private fun ref(kind: MediaKind, title: String) = CanonicalSyncIds.forM3u(kind, null, M3uIdentityMetadata(title))
    private val movie = ref(MediaKind.MOVIE, "Película Uno")
    private val other = ref(MediaKind.MOVIE, "Película Dos")
    private val profiles = listOf(AccountSyncProfile("p_uno", "m3u", "Lista uno"), AccountSyncProfile("p_dos", "m3u", "Lista dos"))

    /**
     * Holds one list's favourites and progress; every progress record is 600 s long and stamped
     * with the vault's update time.
     */
    private fun vault(favorites: List<String>, watched: Map<String, Int>, updatedAt: Long) = AccountSyncVault(
        activeId = "p_uno",
        profiles = profiles,
        favorites = listOf(AccountSyncRecordGroup(listId = "p_uno", records = favorites.map { AccountSyncFavorite(it, "movie") })),
        watchProgress = listOf(
            AccountSyncRecordGroup(listId = "p_uno", records = watched.map { (ref, position) -> AccountSyncWatch(ref, "movie", position, 600, updatedAt) }),
        ),
        language = "es",
        clientUpdatedAt = updatedAt,
    )

    /**
     * Builds a fresh gateway on each call; the token selects the account the server stores under.
     */
    private fun gateway(token: String = "cuenta-1") = OkHttpAccountSyncGateway.create(server.baseUrl, StaticIdTokenProvider(token))

    @Test
    fun v3VaultsSyncBetweenDevicesThroughConflictsAndAreDeleted() = runBlocking {
        val deviceA = AccountSyncCoordinator(gateway())
        // The first sync for the account has nothing to merge with, so it reports zero conflicts.
        val first = deviceA.synchronize(vault(listOf(movie), mapOf(movie to 30), now - 5_000)) as AccountSyncOutcome.Synced
        assertEquals(0, first.conflictsResolved)

        // Device B keeps its own progress and receives A's favourites.
        val second = AccountSyncCoordinator(gateway()).synchronize(vault(emptyList(), mapOf(other to 90), now - 9_000)) as AccountSyncOutcome.Synced
        // Profiles come back sorted by id.
        assertEquals(profiles.sortedBy { it.id }, second.vault.profiles)
        assertEquals(listOf(movie), second.vault.favorites.single().records.map { it.ref })
        assertEquals(setOf(movie, other), second.vault.watchProgress.single().records.map { it.ref }.toSet())

        // Another device writes between C's read and C's write: C gets 409, reads again and merges.
        val stale = object : AccountSyncGateway by gateway() {
            var interleaved = false
            override suspend fun read() = gateway().read().also {
                if (!interleaved) {
                    interleaved = true
                    AccountSyncCoordinator(gateway()).synchronize(vault(listOf(other), mapOf(other to 120), now - 1_000))
                }
            }
        }
        // C's vault (2 s old) is older than the interleaved one (1 s old), so the merged
        // favourites are the interleaved device's.
        val third = AccountSyncCoordinator(stale).synchronize(vault(listOf(movie), mapOf(movie to 45), now - 2_000)) as AccountSyncOutcome.Synced
        assertEquals(1, third.conflictsResolved)
        assertEquals(listOf(other), third.vault.favorites.single().records.map { it.ref })

        assertEquals(AccountSyncOutcome.Deleted, deviceA.deleteRemoteVault())
        // Reading after deletion succeeds, with a null vault rather than a failure.
        val afterDelete = (gateway().read() as com.lormerio.mobile.core.sync.AccountSyncTransportResult.Success).value
        assertEquals(null, afterDelete.vault)
        // Another account never sees this one's vault.
        deviceA.synchronize(vault(listOf(movie), emptyMap(), now))
        assertEquals(null, (gateway("cuenta-2").read() as com.lormerio.mobile.core.sync.AccountSyncTransportResult.Success).value.vault)
    }

    @Test
    fun v4EncryptsWithTheAccountKeyMigratesV3AndOpensOnADeviceWithTheRecoveryCode() = runBlocking {
        // Installs the key store provider that the account key store loads from.
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val keys = AndroidAccountSyncKeyStore(context)
        val vaultIds = AndroidVaultIdStore(context)
        val coordinator = SyncE2eeV4Coordinator(
            OkHttpSyncE2eeV4Gateway.create(server.baseUrl, StaticIdTokenProvider("cuenta-1")),
            AccountSyncLegacyV3VaultReader(gateway()),
            keys,
            vaultIds,
        )
        // Builds local state in canonical form: two lists, one of them carrying an Xtream
        // password, and a single favourite.
        fun local(favorite: String, updatedAt: Long) = CanonicalVaultJson.fromLocal(
            profiles = listOf(
                PlaylistProfile.M3u("p_uno", "Lista uno", "https://proveedor.example/uno.m3u"),
                PlaylistProfile.Xtream("p_dos", "Lista dos", "https://proveedor.example", "demo", "secreto"),
            ),
            activeId = "p_uno",
            library = LocalLibrarySnapshot(lists = listOf(LocalLibraryList("p_uno", favorites = listOf(LocalFavoriteRecord(favorite, FavoriteMediaKind.MOVIE))))),
            language = "es",
            clientUpdatedAt = updatedAt,
        )
        // An account that synced with v3 before is migrated on its first v4 sync.
        AccountSyncCoordinator(gateway()).synchronize(
            vault(listOf(other), mapOf(other to 60), now - 8_000).copy(profiles = listOf(profiles[0], profiles[1].copy(type = "xtream"))),
        )
        val migrated = coordinator.synchronize("uid-1", local(movie, now - 5_000)) as SyncE2eeV4Outcome.Success
        assertTrue(migrated.migratedFromV3)
        // The stored v4 blob must hold ciphertext and show neither a list name nor the password in
        // readable form.
        assertTrue(server.v4Stored("cuenta-1").let { "ciphertext" in it && "Lista uno" !in it && "secreto" !in it })
        // The recovery code of the newly created key, read before the local key and vault id are
        // wiped.
        val code = keys.load()!!.recoveryCode(confirmedLocally = true)

        // A second device with the imported recovery code opens the same vault.
        keys.reset()
        vaultIds.reset()
        assertTrue(keys.importRecoveryCode(code))
        // This local vault is 7 s old, older than the migrated one at 5 s, and the result must
        // equal the migrated vault byte for byte.
        val opened = coordinator.synchronize("uid-1", local(movie, now - 7_000)) as SyncE2eeV4Outcome.Success
        // The v3 vault's progress came along; the newer local favourites lead.
        val public = CanonicalVaultJson.toPublicVault(opened.vault)
        assertEquals(listOf(other), public.watchProgress.single().records.map { it.ref })
        assertEquals(listOf(movie), public.favorites.single().records.map { it.ref })
        assertTrue(opened.vault.contentEquals(migrated.vault))

        // A device with another key cannot open it.
        keys.reset()
        assertEquals(
            SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.AUTHENTICATION),
            coordinator.synchronize("uid-1", local(movie, now - 6_000)),
        )

        // Cancelled while the network read is suspended, the sync stops there and reports nothing.
        val stalled = object : SyncE2eeV4Gateway by OkHttpSyncE2eeV4Gateway.create(server.baseUrl, StaticIdTokenProvider("cuenta-1")) {
            // read never returns; it suspends until cancelled.
            override suspend fun read() = awaitCancellation()
        }
        var reported: SyncE2eeV4Outcome? = null
        val running = launch { reported = SyncE2eeV4Coordinator(stalled, AccountSyncLegacyV3VaultReader(gateway()), keys, vaultIds).synchronize("uid-1", local(movie, now)) }
        // Yields once so the launched sync can start and suspend before it is cancelled.
        yield()
        running.cancelAndJoin()
        // Cancellation must stop the sync before any outcome is assigned.
        assertEquals(null, reported)

        // A keystore that can't open the stored key for a while leaves that key in place.
        val stored = keys.loadOrCreate().recoveryCode(confirmedLocally = true)
        val deviceKeyStore = Security.getProvider(AndroidKeyStoreStandIn.NAME)
        // Swaps the registered provider for a new instance under the same name, which cannot open
        // the key the first instance stored.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        Security.addProvider(AndroidKeyStoreStandIn())
        // loadOrCreate throws instead of replacing the unreadable key with a new one.
        assertThrows(IllegalStateException::class.java) { keys.loadOrCreate() }
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        Security.addProvider(deviceKeyStore)
        // With the original provider restored, the same recovery code comes back, so the key was
        // not overwritten.
        assertEquals(stored, keys.load()!!.recoveryCode(confirmedLocally = true))
    }
}

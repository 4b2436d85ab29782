/*
 * Represents how an account sync ended: synced with a vault, deleted, disabled, or failed with its
 * failure.
 */
package com.lormerio.mobile.core.sync

sealed class AccountSyncOutcome {
    data class Synced(
        val vault: AccountSyncVault,
        val conflictsResolved: Int,
    ) : AccountSyncOutcome() {
        /**
         * The fixed text keeps the vault's contents out of any string output.
         */
        override fun toString(): String = "<protected-account-sync-success>"
    }

    data object Deleted : AccountSyncOutcome()

    data object Disabled : AccountSyncOutcome()

    data class Failed(val failure: AccountSyncFailure) : AccountSyncOutcome()
}

/*
 * Reports a sync run's result: Success carries the vault, a migration flag and a resolved-conflict
 * count; Failed carries a category; Disabled carries nothing. Success's toString hides the vault.
 */
package com.lormerio.mobile.core.sync.e2ee

sealed interface SyncE2eeV4Outcome {
    data class Success(
        val vault: CanonicalVaultPlaintext,
        val migratedFromV3: Boolean,
        val conflictsResolved: Int,
    ) : SyncE2eeV4Outcome {
        override fun toString(): String = "<protected-sync-e2ee-v4-success>"
    }

    data class Failed(val failure: SyncE2eeV4Failure) : SyncE2eeV4Outcome
    data object Disabled : SyncE2eeV4Outcome {
        override fun toString(): String = "Disabled"
    }
}

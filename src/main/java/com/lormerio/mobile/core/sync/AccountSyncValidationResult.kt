package com.lormerio.mobile.core.sync

data class AccountSyncValidationResult(
    val issues: Set<AccountSyncValidationIssue>,
) {
    /**
     * An empty issue set is the only valid state.
     */
    val isValid: Boolean
        get() = issues.isEmpty()
}

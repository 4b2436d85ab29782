/*
 * Exception carrying every validation issue found in an account-sync vault.
 */
package com.lormerio.mobile.core.sync

class AccountSyncContractException(
    val issues: Set<AccountSyncValidationIssue>
) : IllegalArgumentException("Invalid account-sync vault")

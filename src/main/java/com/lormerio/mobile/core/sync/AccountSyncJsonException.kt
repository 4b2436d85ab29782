/*
 * Signals rejected account-sync JSON, as an IllegalArgumentException with one fixed message.
 */
package com.lormerio.mobile.core.sync

internal class AccountSyncJsonException : IllegalArgumentException("Invalid account-sync JSON")

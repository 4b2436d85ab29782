/*
 * Models each outcome of a purchase attempt; only Verified carries an entitlement, the rest are
 * bare markers.
 */
package com.lormerio.mobile.core.monetization

sealed interface PurchaseResult {
    data object Cancelled : PurchaseResult
    data object NotConfigured : PurchaseResult
    data object Pending : PurchaseResult
    data object FailedClosed : PurchaseResult
    data class Verified(val entitlement: EntitlementState) : PurchaseResult
}

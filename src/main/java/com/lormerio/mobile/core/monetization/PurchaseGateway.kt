/*
 * Suspending store contract for listing offerings, buying a canonical product, restoring, and
 * opening subscription management, plus a configuration flag.
 */
package com.lormerio.mobile.core.monetization

interface PurchaseGateway {
    val isFullyConfigured: Boolean
    suspend fun offerings(): List<StoreOffering>
    suspend fun purchase(canonicalProduct: String, obfuscatedAccountId: String?): PurchaseResult
    suspend fun restore(): PurchaseResult
    suspend fun manageSubscription(): Boolean
}

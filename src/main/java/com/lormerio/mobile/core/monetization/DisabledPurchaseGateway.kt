/*
 * Purchase gateway that reports itself as not configured: it returns no offerings, NotConfigured
 * for purchase and restore, and false for subscription management.
 */
package com.lormerio.mobile.core.monetization

object DisabledPurchaseGateway : PurchaseGateway {
    override val isFullyConfigured: Boolean = false

    override suspend fun offerings(): List<StoreOffering> = emptyList()

    override suspend fun purchase(
        canonicalProduct: String,
        obfuscatedAccountId: String?,
    ): PurchaseResult.NotConfigured = PurchaseResult.NotConfigured

    override suspend fun restore(): PurchaseResult = PurchaseResult.NotConfigured

    override suspend fun manageSubscription(): Boolean = false
}

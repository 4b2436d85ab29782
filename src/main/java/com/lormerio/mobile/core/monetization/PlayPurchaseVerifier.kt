/*
 * Checks a product's purchase token, returning an entitlement state or null.
 */
package com.lormerio.mobile.core.monetization

interface PlayPurchaseVerifier {
    val isConfigured: Boolean
    suspend fun verify(product: String, purchaseToken: String): EntitlementState?
}

/*
 * Purchase verifier that reports itself as unconfigured and returns null for every verification
 * request.
 */
package com.lormerio.mobile.core.monetization

object DisabledPlayPurchaseVerifier : PlayPurchaseVerifier {
    override val isConfigured: Boolean = false

    override suspend fun verify(product: String, purchaseToken: String): EntitlementState? = null
}

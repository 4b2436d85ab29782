/*
 * Shows a paywall whenever the entitlement lacks premium features, whatever the reason.
 */
package com.lormerio.mobile.core.monetization

object PaywallPolicy {
    fun shouldShow(reason: PaywallReason, entitlement: EntitlementState): Boolean =
        !entitlement.hasPremiumFeatures && reason in PaywallReason.entries
}

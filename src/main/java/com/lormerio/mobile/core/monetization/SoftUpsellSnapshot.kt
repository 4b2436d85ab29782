/*
 * Copy of the controller's counters plus the stored last-shown time, read by the policy.
 */
package com.lormerio.mobile.core.monetization

data class SoftUpsellSnapshot(
    val sessionNumber: Int,
    val activeNavigationSeconds: Long,
    val navigationActions: Int,
    val shownThisSession: Int,
    val lastShownAtEpochMs: Long?,
)

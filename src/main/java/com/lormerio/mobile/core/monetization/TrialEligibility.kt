/*
 * Three-state eligibility verdict; TrialPolicy treats UNKNOWN the same as INELIGIBLE.
 */
package com.lormerio.mobile.core.monetization

enum class TrialEligibility {
    UNKNOWN,
    ELIGIBLE,
    INELIGIBLE,
}

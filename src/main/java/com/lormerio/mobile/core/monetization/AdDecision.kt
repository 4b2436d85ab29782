/*
 * Outcomes of AdSafetyPolicy.decide, whose checks run in order from DISABLED through to
 * TEST_REWARDED_ELIGIBLE.
 */
package com.lormerio.mobile.core.monetization

enum class AdDecision { DISABLED, FORBIDDEN_CONTEXT, HOUSE_ONLY, TEST_REWARDED_ELIGIBLE }

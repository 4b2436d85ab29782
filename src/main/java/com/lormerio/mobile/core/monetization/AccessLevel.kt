/*
 * Lists the entitlement access tiers that EntitlementState maps to feature limits and ad
 * eligibility.
 */
package com.lormerio.mobile.core.monetization

enum class AccessLevel { FREE, TRIAL, PREMIUM, BILLING_GRACE, LIFETIME, EXPIRED }

/*
 * Distinguishes subscription products from lifetime ones.
 */
package com.lormerio.mobile.core.monetization

enum class ProductKind { SUBSCRIPTION, LIFETIME }

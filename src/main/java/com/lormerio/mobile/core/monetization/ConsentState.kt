/*
 * Ad consent levels; AdSafetyPolicy treats UNKNOWN and DENIED as blocking test rewarded ads.
 */
package com.lormerio.mobile.core.monetization

enum class ConsentState { UNKNOWN, CONTEXTUAL_ALLOWED, PERSONALIZED_ALLOWED, DENIED }

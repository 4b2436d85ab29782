/*
 * Lists the outcomes a simulated pre-play ad can report.
 */
package com.lormerio.mobile.core.monetization

enum class SimulatedAdOutcome { COMPLETED, UNAVAILABLE, FAILED, CONSENT_DENIED }

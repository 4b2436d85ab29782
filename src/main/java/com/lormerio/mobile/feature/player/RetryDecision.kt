/*
 * Outcomes a retry step can choose: wait a delay, wait for a validated network, or give up.
 */
package com.lormerio.mobile.feature.player

sealed interface RetryDecision {
  data class RetryAfter(
    val delayMs: Long,
    val retryNumber: Int,
  ) : RetryDecision

  data class AwaitValidatedNetwork(
    val retryNumber: Int,
  ) : RetryDecision

  data object Stop : RetryDecision
}

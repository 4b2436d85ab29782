package com.lormerio.mobile.feature.player

/**
 * Tracks the retry budget and remembers the failure that a validated-network
 * callback may resume.
 */
class PlaybackRetryCoordinator(
    private val policy: PlaybackRetryPolicy = PlaybackRetryPolicy(),
) {
    private var retriesUsed: Int = 0
    private var pendingFailure: PlaybackFailure? = null

    fun onFailure(
        failure: PlaybackFailure,
        networkValidated: Boolean,
    ): RetryDecision {
        val attempt = retriesUsed + 1
        val decision = policy.decision(
            failure = failure,
            failedAttempt = attempt,
            networkValidated = networkValidated,
        )
        // A stopped failure neither consumes the budget nor stays pending.
        if (decision == RetryDecision.Stop) {
            pendingFailure = null
            return decision
        }
        // The budget grows only when a retry is granted. For example, after two granted retries a
        // third failure is judged as attempt 3.
        retriesUsed = attempt
        pendingFailure = failure
        return decision
    }

    fun onValidatedNetwork(): RetryDecision {
        val failure = pendingFailure ?: return RetryDecision.Stop
        // Re-evaluates with the attempt already recorded, so a network callback never consumes
        // extra budget.
        return policy.decision(
            failure = failure,
            failedAttempt = retriesUsed,
            networkValidated = true,
        )
    }

    /**
     * Called right before a retry.  Once the network is validated, the pending
     * failure is cleared and an immediate retry is allowed.
     */
    fun beforeRetry(networkValidated: Boolean): RetryDecision {
        val failure = pendingFailure ?: return RetryDecision.Stop
        if (!networkValidated) {
            return policy.decision(
                failure = failure,
                failedAttempt = retriesUsed,
                networkValidated = false,
            )
        }
        // Once cleared, a second call returns Stop until another failure is recorded.
        pendingFailure = null
        return RetryDecision.RetryAfter(delayMs = 0L, retryNumber = retriesUsed)
    }

    fun onPlaybackReady() {
        // A successful start restores the full retry budget.
        retriesUsed = 0
        pendingFailure = null
    }

    fun cancel() {
        pendingFailure = null
    }
}

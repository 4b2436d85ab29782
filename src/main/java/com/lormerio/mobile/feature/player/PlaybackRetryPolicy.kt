/*
 * Turns a playback failure and the number of the attempt that failed into a decision: stop, wait
 * for a validated network, or retry after a delay. The delay starts at the initial value and
 * doubles on each later attempt, capped at the maximum. The constructor rejects negative values
 * and a maximum below the initial delay.
 */
package com.lormerio.mobile.feature.player

class PlaybackRetryPolicy(
    val maxRetries: Int = 3,
    private val initialDelayMs: Long = 1_000,
    private val maximumDelayMs: Long = 8_000,
) {
    init {
        require(maxRetries >= 0)
        require(initialDelayMs >= 0)
        require(maximumDelayMs >= initialDelayMs)
    }

    fun decision(
        failure: PlaybackFailure,
        failedAttempt: Int,
        networkValidated: Boolean,
    ): RetryDecision = when {
        // Attempts count from 1, so 0, negatives and anything above maxRetries stop; with
        // maxRetries = 0 nothing is ever retried.
        failedAttempt !in 1..maxRetries || !failure.isRecoverable -> RetryDecision.Stop
        // BehindLiveWindow is recoverable but not network-bound, so it still retries after a delay
        // when the network is not validated.
        failure.needsNetwork && !networkValidated -> RetryDecision.AwaitValidatedNetwork(failedAttempt)
        else -> RetryDecision.RetryAfter(exponentialDelay(failedAttempt), failedAttempt)
    }

    fun isRecoverableHttpStatus(statusCode: Int): Boolean =
        statusCode == 408 || statusCode == 429 || statusCode in 500..599

    private val PlaybackFailure.isRecoverable: Boolean
        get() = when (this) {
            PlaybackFailure.NetworkConnection,
            PlaybackFailure.NetworkTimeout,
            PlaybackFailure.BehindLiveWindow,
            -> true
            is PlaybackFailure.HttpStatus -> isRecoverableHttpStatus(statusCode)
            PlaybackFailure.SourceFormat,
            PlaybackFailure.Drm,
            PlaybackFailure.Decoder,
            PlaybackFailure.Unknown,
            -> false
        }

    private val PlaybackFailure.needsNetwork: Boolean
        get() = this == PlaybackFailure.NetworkConnection ||
            this == PlaybackFailure.NetworkTimeout ||
            this is PlaybackFailure.HttpStatus

    private fun exponentialDelay(retryNumber: Int): Long {
        var delay = initialDelayMs
        // With the defaults, attempt 1 waits 1000 ms, attempt 2 waits 2000 ms and attempt 3 waits
        // 4000 ms; an attempt 4 would reach the 8000 ms cap.
        repeat(retryNumber - 1) {
            delay = (delay * 2).coerceAtMost(maximumDelayMs)
        }
        return delay
    }
}

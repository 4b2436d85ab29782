/*
 * Tests the pure playback rules: the retry policy and its coordinator, the VOD progress policy,
 * format resolution, and the live fullscreen ad gate. Most checks call a single decision method
 * with chosen inputs and compare its result. The last test runs coroutines to check that an ad
 * finishing late does not authorize a session that began after it.
 */
package com.lormerio.mobile.core

import com.lormerio.mobile.core.model.StreamFormat
import com.lormerio.mobile.core.monetization.EntitlementState
import com.lormerio.mobile.core.monetization.LiveFullscreenAdGate
import com.lormerio.mobile.core.monetization.LiveFullscreenGateState
import com.lormerio.mobile.core.monetization.SimulatedAdOutcome
import com.lormerio.mobile.core.monetization.SimulatedPrePlayAdProvider
import com.lormerio.mobile.feature.player.PlaybackFailure
import com.lormerio.mobile.feature.player.PlaybackFormat
import com.lormerio.mobile.feature.player.PlaybackMimeResolver
import com.lormerio.mobile.feature.player.PlaybackMode
import com.lormerio.mobile.feature.player.PlaybackProgress
import com.lormerio.mobile.feature.player.PlaybackRetryCoordinator
import com.lormerio.mobile.feature.player.PlaybackRetryPolicy
import com.lormerio.mobile.feature.player.ProgressMutation
import com.lormerio.mobile.feature.player.RetryDecision
import com.lormerio.mobile.feature.player.VodProgressPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Test

class PlaybackRulesTest {
    @Test
    fun retriesBackOffOnlyForRecoverableFailuresWithinTheBudget() {
        val policy = PlaybackRetryPolicy()
        val network = PlaybackFailure.NetworkConnection
        // Attempts 1 to 3 with a validated network wait 1,000, 2,000 and 4,000 ms, doubling each
        // time.
        assertEquals(listOf(1_000L, 2_000L, 4_000L), (1..3).map { (policy.decision(network, it, true) as RetryDecision.RetryAfter).delayMs })
        // A fourth attempt exceeds the budget and stops.
        assertEquals(RetryDecision.Stop, policy.decision(network, 4, true))
        // Without a validated network, the policy waits for one instead of retrying.
        assertEquals(RetryDecision.AwaitValidatedNetwork(1), policy.decision(network, 1, false))
        // A 404 is not retried, while a 503 is.
        assertEquals(RetryDecision.Stop, policy.decision(PlaybackFailure.HttpStatus(404), 1, true))
        assertTrue(policy.decision(PlaybackFailure.HttpStatus(503), 1, true) is RetryDecision.RetryAfter)
        // BehindLiveWindow retries even without a validated network.
        assertTrue(policy.decision(PlaybackFailure.BehindLiveWindow, 1, false) is RetryDecision.RetryAfter)

        // The coordinator spends the budget per granted retry and restores it once playback is ready.
        val coordinator = PlaybackRetryCoordinator(policy)
        // The coordinator first waits for the network; once it is validated, attempt 1 is granted
        // after 1,000 ms.
        assertEquals(RetryDecision.AwaitValidatedNetwork(1), coordinator.onFailure(network, false))
        assertEquals(RetryDecision.RetryAfter(1_000, 1), coordinator.onValidatedNetwork())
        // Just before the retry runs, the same attempt is reported with no further delay.
        assertEquals(RetryDecision.RetryAfter(0, 1), coordinator.beforeRetry(true))
        // A new failure moves to attempt 2 and 2,000 ms.
        assertEquals(RetryDecision.RetryAfter(2_000, 2), coordinator.onFailure(network, true))
        coordinator.onPlaybackReady()
        // Playback becoming ready resets the count, so the next failure starts again at attempt 1.
        assertEquals(RetryDecision.RetryAfter(1_000, 1), coordinator.onFailure(network, true))
    }

    @Test
    fun progressIsDroppedEarlySavedMidwayCompletedAtTheEndAndRestoredOnlyWhenUseful() {
        val policy = VodProgressPolicy()
        val mode = PlaybackMode.Vod("movie")
        // Four seconds into a ten-minute movie is too early, so stored progress is removed.
        assertEquals(ProgressMutation.Remove("movie"), policy.mutationFor(mode, 4_000, 600_000, 1))
        assertTrue(policy.mutationFor(mode, 300_000, 600_000, 1) is ProgressMutation.Save)
        // At 575 of 600 seconds, about 96 percent, the movie counts as complete.
        assertTrue(policy.mutationFor(mode, 575_000, 600_000, 1) is ProgressMutation.Complete)
        // Live playback never records progress.
        assertEquals(ProgressMutation.Ignore, policy.mutationFor(PlaybackMode.Live, 300_000, null, 1))

        assertEquals(300_000L, policy.restorePositionMs(mode, PlaybackProgress("movie", 300_000, 600_000, 1)))
        // Nothing is restored when the record is completed, belongs to another item or is only
        // three seconds in.
        assertNull(policy.restorePositionMs(mode, PlaybackProgress("movie", 300_000, 600_000, 1, completedAtEpochMs = 2)))
        assertNull(policy.restorePositionMs(mode, PlaybackProgress("other", 300_000, 600_000, 1)))
        assertNull(policy.restorePositionMs(mode, PlaybackProgress("movie", 3_000, 600_000, 1)))
    }

    @Test
    fun theFormatComesFromTheDeclaredFormatThenTheContentTypeThenTheAddress() {
        // MP4 is the fallback passed for when nothing else decides the format.
        fun resolve(declared: StreamFormat, type: String?, url: String?) =
            PlaybackMimeResolver.resolve(declared, type, url, PlaybackFormat.MP4)
        // A declared format wins over both the content type and the address.
        assertEquals(PlaybackFormat.HLS, resolve(StreamFormat.HLS, "video/mp4", "https://a.example/a.ts"))
        // With AUTO, the content type wins over the address; case and parameters are ignored.
        assertEquals(PlaybackFormat.MPEG_TS, resolve(StreamFormat.AUTO, "Video/MP2T; charset=x", "https://a.example/a.m3u8"))
        // A format named in the query, or a .TS ending in any case, decides the format from the
        // address.
        assertEquals(PlaybackFormat.HLS, resolve(StreamFormat.AUTO, null, "https://a.example/play.php?format=m3u8"))
        assertEquals(PlaybackFormat.MPEG_TS, resolve(StreamFormat.AUTO, null, "https://a.example/CANAL.TS"))
        // With no clue at all, the fallback MP4 is used.
        assertEquals(PlaybackFormat.MP4, resolve(StreamFormat.AUTO, null, "https://a.example/stream"))
    }

    @Test
    fun aLiveAdFinishingAfterANewSessionBeganDoesNotAuthorizeTheNewSession() = runBlocking {
        // Completing this deferred decides when the simulated ad ends.
        val ad = CompletableDeferred<SimulatedAdOutcome>()
        val gate = LiveFullscreenAdGate(object : SimulatedPrePlayAdProvider {
            override suspend fun show(playbackIntentId: String) = ad.await()
        })
        gate.begin(EntitlementState.FREE, "sesion-uno")
        val first = async { gate.confirm("sesion-uno") }
        // Lets confirm start and suspend inside the ad before the second session begins.
        yield()
        gate.begin(EntitlementState.FREE, "sesion-dos")
        ad.complete(SimulatedAdOutcome.COMPLETED)
        first.await()
        // The late completion leaves the gate prompting for the second session rather than
        // authorizing it.
        assertEquals(LiveFullscreenGateState.Prompt("sesion-dos"), gate.snapshot())
    }
}

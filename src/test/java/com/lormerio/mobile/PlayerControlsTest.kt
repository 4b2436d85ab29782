/*
 * Exercises the playback controller directly against local IPTV provider servers. It covers
 * transport controls and track menus, a fallback source and where playlist headers are sent, and
 * retries with backoff after network failures. Before each test the shadowed connectivity manager
 * reports the active network as having internet and validated capabilities. Every controller built
 * through play is recorded and closed after the test, so players do not carry over between tests.
 */
package com.lormerio.mobile

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.lormerio.mobile.core.model.AllowedRequestHeaders
import com.lormerio.mobile.core.model.CanonicalSyncIds
import com.lormerio.mobile.core.model.M3uIdentityMetadata
import com.lormerio.mobile.core.model.MediaEntry
import com.lormerio.mobile.core.model.MediaKind
import com.lormerio.mobile.core.model.PrivatePlaybackSource
import com.lormerio.mobile.core.model.StreamFormat
import com.lormerio.mobile.feature.player.AndroidPlaybackController
import com.lormerio.mobile.feature.player.PlaybackRequest
import com.lormerio.mobile.feature.player.PlaybackStatus
import com.lormerio.mobile.feature.player.PlaybackTrackKind
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.idleUntil
import com.lormerio.stubs.IptvProviderServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The player as MediaEntryPlayerScreen creates it: one controller over the entry's requests. Robolectric's
 * audio output can stall a long stream once it is prepared, so these wait for the stream's duration
 * rather than for READY.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    @get:Rule
    val provider = ProviderFixture()
    /**
     * Filled by play() and drained by tearDown, which closes each controller.
     */
    private val controllers = mutableListOf<AndroidPlaybackController>()

    @Before
    fun validatedNetwork() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Registers the capabilities on the current active network, so any code that reads them
        // sees a validated internet connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun tearDown() = controllers.forEach { it.close() }

    /**
     * Builds a movie entry with a canonical id derived from its title; only the playback source
     * varies between tests.
     */
    private fun movie(source: PrivatePlaybackSource) = MediaEntry(
        id = CanonicalSyncIds.forM3u(MediaKind.MOVIE, null, M3uIdentityMetadata("Prueba")),
        title = "Prueba",
        category = "Cine",
        kind = MediaKind.MOVIE,
        format = StreamFormat.AUTO,
        playbackSource = source,
    )

    private fun play(entry: MediaEntry) =
        AndroidPlaybackController(context, PlaybackRequest.fromMediaEntry(entry)).also { controllers += it }

    @Test
    fun playPauseSeekAndTrackMenusDriveThePlayer() {
        val controller = play(movie(PrivatePlaybackSource("${provider.server.baseUrl}/movie/Pelicula_Uno.wav")))
        // Waiting for seekability rather than READY follows the class note about stalled audio
        // output.
        idleUntil { controller.state.value.isSeekable }
        controller.pause()
        idleUntil { !controller.state.value.playWhenReady }
        controller.togglePlayPause()
        idleUntil { controller.state.value.playWhenReady }
        controller.togglePlayPause()
        idleUntil { !controller.state.value.playWhenReady }
        // The position is read while paused, so the ten-second seeks are checked against a stable
        // start.
        val start = controller.state.value.positionMs
        controller.seekForwardTenSeconds()
        idleUntil { controller.state.value.positionMs >= start + 10_000 }
        controller.seekBackTenSeconds()
        // The backward seek is checked only as dropping below the forward mark.
        idleUntil { controller.state.value.positionMs < start + 10_000 }

        // single() also asserts that the test stream carries exactly one audio track.
        val audio = controller.state.value.tracks.audio.single()
        assertEquals("Audio 1", audio.label)
        controller.selectTrack(audio.id)
        // Choosing a track shows up as a track-selection override on the underlying Media3 player,
        // and automatic selection clears it.
        idleUntil { controller.media3Player.trackSelectionParameters.overrides.isNotEmpty() }
        controller.useAutomaticSelection(PlaybackTrackKind.AUDIO)
        idleUntil { controller.media3Player.trackSelectionParameters.overrides.isEmpty() }
        controller.disableSubtitles()
        // Disabling subtitles adds the text track type to the disabled types rather than
        // overriding a text track.
        idleUntil { C.TRACK_TYPE_TEXT in controller.media3Player.trackSelectionParameters.disabledTrackTypes }
    }

    @Test
    fun aMissingPrimaryFallsBackAndPlaylistHeadersGoOnlyToItsOrigin() {
        val other = IptvProviderServer(provider.root)
        try {
            // Playlist headers are built with fromUntrusted from a user agent and a referer.
            val headers = AllowedRequestHeaders.fromUntrusted("LormeRioPrueba/1.0", "https://referente.example/")
            val controller = play(
                movie(
                    PrivatePlaybackSource(
                        "${provider.server.baseUrl}/movie/falta.wav",
                        listOf("${other.baseUrl}/movie/Pelicula_Uno.wav"),
                        headers,
                    ),
                ),
            )
            // 1,800,000 ms is 30 minutes, the fallback file's length, so reaching it means the
            // fallback loaded.
            idleUntil { controller.state.value.durationMs == 1_800_000L }
            // single() asserts that the missing primary was requested exactly once and that the
            // request carried the playlist's user agent and referer.
            val primary = provider.server.requests.single { it.path == "/movie/falta.wav" }
            assertEquals("LormeRioPrueba/1.0", primary.userAgent)
            assertEquals("https://referente.example/", primary.referer)
            val fallback = other.requests.first { it.path == "/movie/Pelicula_Uno.wav" }
            // The fallback lives on another server with its own port, a different origin, so
            // neither header may be sent to it.
            assertFalse(fallback.userAgent == "LormeRioPrueba/1.0")
            assertNull(fallback.referer)
        } finally {
            other.close()
        }
    }

    @Test
    fun aDroppedConnectionIsRetriedWithBackoffAndAStreamThatNeverWorksEndsInItsMessage() {
        // A server started and closed at once leaves a port that refuses connections.
        val down = IptvProviderServer(provider.root).apply { close() }
        val source = PrivatePlaybackSource("${down.baseUrl}/movie/Pelicula_Uno.wav")

        // The server comes back during the second wait, and playback starts.
        val recovering = play(movie(source))
        // Waiting for the second retry before starting a server on the same port places the
        // recovery inside the second wait.
        idleUntil { recovering.state.value.retryNumber == 2 }
        val back = IptvProviderServer(provider.root, port = down.port)
        try {
            idleUntil { recovering.state.value.durationMs == 1_800_000L }
        } finally {
            back.close()
        }

        // With the server gone for good, waits double until the budget is spent.
        val failing = play(movie(source))
        // Holds the uptime at which each retry number was first seen, to measure the waits between
        // retries.
        val retriesAt = mutableMapOf<Int, Long>()
        idleUntil(maxSteps = 5_000) {
            failing.state.value.retryNumber?.let { retriesAt.putIfAbsent(it, SystemClock.uptimeMillis()) }
            failing.state.value.status == PlaybackStatus.ERROR
        }
        // Exactly three retries come before ERROR, and gaps of at least one and then two seconds
        // show the wait doubling.
        assertEquals(setOf(1, 2, 3), retriesAt.keys)
        assertTrue(retriesAt.getValue(2) - retriesAt.getValue(1) >= 1_000)
        assertTrue(retriesAt.getValue(3) - retriesAt.getValue(2) >= 2_000)
        assertEquals("No se pudo recuperar el vídeo desde la red.", failing.state.value.errorMessage)
    }
}

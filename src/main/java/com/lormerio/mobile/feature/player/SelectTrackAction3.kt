/*
 * Forwards a track id to the controller's selectTrack through a one-argument function value.
 */
package com.lormerio.mobile.feature.player

internal class SelectTrackAction3(
    private val controller: AndroidPlaybackController,
) : (PlaybackTrackId) -> Unit {
    override fun invoke(trackId: PlaybackTrackId) {
        controller.selectTrack(trackId)
    }
}

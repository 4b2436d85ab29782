/*
 * Exposes the controller's play/pause toggle as a no-argument function value.
 */
package com.lormerio.mobile.feature.player

internal class TogglePlayPauseAction(
    private val controller: AndroidPlaybackController,
) : () -> Unit {
    override fun invoke() {
        controller.togglePlayPause()
    }
}

/*
 * Wraps the controller's ten-second backward seek as a no-argument function for callbacks.
 */
package com.lormerio.mobile.feature.player

internal class SeekBackTenSecondsAction(
    private val controller: AndroidPlaybackController,
) : () -> Unit {
    override fun invoke() {
        controller.seekBackTenSeconds()
    }
}

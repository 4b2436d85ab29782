/*
 * Wraps the controller's ten-second forward seek as a no-argument function for callbacks.
 */
package com.lormerio.mobile.feature.player

internal class SeekForwardTenSecondsAction(
    private val controller: AndroidPlaybackController,
) : () -> Unit {
    override fun invoke() {
        controller.seekForwardTenSeconds()
    }
}

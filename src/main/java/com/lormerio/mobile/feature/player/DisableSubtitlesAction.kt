/*
 * Exposes the controller's subtitle disabling as a no-argument function value.
 */
package com.lormerio.mobile.feature.player

internal class DisableSubtitlesAction(
    private val controller: AndroidPlaybackController,
) : () -> Unit {
    override fun invoke() {
        controller.disableSubtitles()
    }
}

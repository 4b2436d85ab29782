package com.lormerio.mobile.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the lifecycle observer and releases the controller when the effect leaves composition.
class PlaybackControllerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: AndroidPlaybackController,
) : DisposableEffectResult {
    /**
     * The observer is removed first so no lifecycle event can reach it while the controller
     * closes.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        controller.close()
    }
}

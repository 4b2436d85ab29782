/*
 * Binds one episode to a playback callback as a no-argument action that passes the callback that
 * episode's media.
 */
package com.lormerio.mobile.ui

import com.lormerio.mobile.core.model.Episode
import com.lormerio.mobile.core.model.MediaEntry

internal class PlayEpisodeAction(
    private val onPlay: (MediaEntry) -> Unit,
    private val episode: Episode
) : () -> Unit {
    override fun invoke() {
        onPlay(episode.media)
    }
}

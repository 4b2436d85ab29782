package com.lormerio.mobile.core.model

/**
 * One playback candidate handed to the player: its address and the headers allowed for it.
 */
internal class Media3PlaybackRequest(
    val url: String,
    val headers: Map<String, String>,
)

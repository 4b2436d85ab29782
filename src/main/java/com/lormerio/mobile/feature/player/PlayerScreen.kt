/*
 * Builds the Compose video player screen on top of an AndroidPlaybackController.
 * MediaEntryPlayerScreen turns a MediaEntry into a list of PlaybackRequest candidates and shows a
 * plain message when the list is empty. Otherwise rememberPlaybackController creates the
 * controller, links it to the host lifecycle and closes it when it leaves composition.
 * PlayerScreen collects the controller's state and shows the Media3 player through a PlayerView.
 * Over the video it draws a title band and a control panel. Both appear and hide together on a
 * tap, and they hide on their own while playback runs.
 */
package com.lormerio.mobile.feature.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.lormerio.mobile.core.model.MediaEntry
import kotlinx.coroutines.delay

/**
 * Keeps one controller per candidates/progressStore pair. It sends host ON_START and ON_STOP to
 * onHostStart and onHostStop, and it closes the controller on ON_DESTROY and when the effect is
 * disposed.
 */
@Composable
fun rememberPlaybackController(
    candidates: List<PlaybackRequest>,
    progressStore: PlaybackProgressStore = NoOpPlaybackProgressStore
): AndroidPlaybackController {
    // This throws IllegalArgumentException during composition. MediaEntryPlayerScreen checks for
    // an empty list first, so that path never reaches it.
    require(candidates.isNotEmpty()) { "At least one playback candidate is required" }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember compares keys with equals, so a new list with the same contents keeps the current
    // controller. A change to either key builds a new controller, and the effect below, keyed on
    // it, closes the old one.
    val controller = remember(candidates, progressStore) {
        AndroidPlaybackController(context, candidates, progressStore)
    }
    // When the controller or the lifecycle owner changes, onDispose first removes the observer and
    // closes the old controller, and only then does the new observer register.
    DisposableEffect(controller, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> controller.onHostStart()
                Lifecycle.Event.ON_STOP -> controller.onHostStop()
                Lifecycle.Event.ON_DESTROY -> controller.close()
                else -> Unit
            }
        }
        // When an observer is added, Lifecycle sends it the events it missed up to the current
        // state. A host that has already started therefore calls onHostStart at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            controller.close()
        }
    }
    return controller
}

/**
 * Works out the playback candidates for one MediaEntry and hands them to PlayerScreen together
 * with a controller bound to the lifecycle.
 */
@Composable
fun MediaEntryPlayerScreen(
    media: MediaEntry,
    modifier: Modifier = Modifier,
    progressStore: PlaybackProgressStore = NoOpPlaybackProgressStore,
    contentTypeHint: String? = null,
    defaultAutoFormat: PlaybackFormat? = null,
    upNextTitle: String? = null,
    onPlaybackReady: () -> Unit = {},
    onPlaybackEnded: () -> Unit = {},
    onPlayNext: (() -> Unit)? = null
) {
    // The list is rebuilt only when the entry, the content-type hint or the default format
    // changes, so recomposition alone does not create a new controller.
    val candidates = remember(media, contentTypeHint, defaultAutoFormat) {
        PlaybackRequest.fromMediaEntry(
            entry = media,
            contentTypeHint = contentTypeHint,
            defaultAutoFormat = defaultAutoFormat
        )
    }
    // The early return comes before rememberPlaybackController, so its non-empty precondition
    // always holds when it is called from here.
    if (candidates.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Este contenido no tiene una fuente reproducible.")
        }
        return
    }
    val controller = rememberPlaybackController(candidates, progressStore)
    PlayerScreen(
        controller = controller,
        title = media.title,
        upNextTitle = upNextTitle,
        onPlaybackReady = onPlaybackReady,
        onPlaybackEnded = onPlaybackEnded,
        onPlayNext = onPlayNext,
        modifier = modifier
    )
}

/**
 * Draws the video surface and the overlay controls from controller.state, and sends button and
 * menu actions back to the controller.
 */
@Composable
fun PlayerScreen(
    controller: AndroidPlaybackController,
    title: String? = null,
    upNextTitle: String? = null,
    onPlaybackReady: () -> Unit = {},
    onPlaybackEnded: () -> Unit = {},
    onPlayNext: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val state by controller.state.collectAsStateWithLifecycle()
    // These three flags are keyed on the controller, so passing a new controller resets them. That
    // lets each new controller report ready and ended once more.
    var controlsVisible by remember(controller) { mutableStateOf(true) }
    var readyReported by remember(controller) { mutableStateOf(false) }
    var endedReported by remember(controller) { mutableStateOf(false) }

    // The effect runs again on each status change, but the flags limit each callback to once per
    // controller. For example, READY then BUFFERING then READY calls onPlaybackReady only the
    // first time.
    LaunchedEffect(state.status) {
        if (state.status == PlaybackStatus.READY && !readyReported) {
            readyReported = true
            onPlaybackReady()
        }
        if (state.status == PlaybackStatus.ENDED && !endedReported) {
            endedReported = true
            onPlaybackEnded()
        }
    }

    // Hide the controls after 3 s while playing.
    LaunchedEffect(controlsVisible, state.isPlaying) {
        // Both keys restart the effect, so any tap or play-state change cancels the pending delay.
        // Showing the controls while playing starts a fresh 3 s timer, and pausing keeps the
        // controls on screen.
        if (controlsVisible && state.isPlaying) {
            delay(3_000)
            controlsVisible = false
        }
    }

    // Example: a duration of 600_000 and a position of 590_000 leave 10_000 ms, which is in range,
    // so this is true. A position past the end gives a negative value, and a null or zero duration
    // is excluded before subtraction.
    val showUpNext = upNextTitle != null && state.durationMs != null &&
        state.durationMs!! > 0 && (state.durationMs!! - state.positionMs) in 0L..15_000L

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(controller) {
                // A tap anywhere on the box flips the visibility of the title band and the control
                // panel. The pointerInput block restarts when the controller changes.
                detectTapGestures {
                    controlsVisible = !controlsVisible
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // factory runs once per view. update runs on recomposition and rebinds only when the
        // controller's Media3 player is a different instance. onRelease detaches the player so the
        // released view no longer refers to it.
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    // The built-in Media3 controls are off, so the Compose overlay below is the
                    // only control UI.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // The last frame stays on screen across a player reset, and the transparent
                    // shutter lets the black Box background show through instead.
                    setKeepContentOnPlayerReset(true)
                    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                    player = controller.media3Player
                }
            },
            update = { playerView ->
                if (playerView.player != controller.media3Player) {
                    playerView.player = controller.media3Player
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { playerView -> playerView.player = null }
        )

        // The title band appears only when the controls are visible and a title was given, and it
        // is limited to one line.
        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier.align(Alignment.TopCenter)
        ) {
            title?.let { videoTitle ->
                Text(
                    text = videoTitle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .displayCutoutPadding()
                        .background(Color.Black.copy(alpha = 0.6f))
                        .padding(horizontal = 72.dp, vertical = 14.dp),
                    color = Color.White,
                    maxLines = 1
                )
            }
        }

        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .displayCutoutPadding()
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The bar sits at the top of the panel, so it hides along with the other controls.
                BufferBar(state)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Live streams show a fixed label. Otherwise a null duration shows as 00:00.
                    val timeLabel = if (state.isLive) {
                        "EN DIRECTO"
                    } else {
                        "${formatPlaybackTime(state.positionMs)} / ${formatPlaybackTime(state.durationMs ?: 0L)}"
                    }
                    Text(timeLabel, color = Color.White, style = MaterialTheme.typography.labelMedium)
                    Text(
                        "Búfer +${formatPlaybackTime(state.bufferedAheadMs)}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The seek buttons are disabled when the state is not seekable, while
                    // play/pause is always enabled.
                    Button(onClick = { controller.seekBackTenSeconds() }, enabled = state.isSeekable) {
                        Text("-10 s")
                    }
                    Spacer(Modifier.padding(horizontal = 6.dp))
                    Button(onClick = { controller.togglePlayPause() }) {
                        // The label follows playWhenReady, not isPlaying, so it reads "Pausa"
                        // while buffering with playback requested.
                        Text(if (state.playWhenReady) "Pausa" else "Reproducir")
                    }
                    Spacer(Modifier.padding(horizontal = 6.dp))
                    Button(onClick = { controller.seekForwardTenSeconds() }, enabled = state.isSeekable) {
                        Text("+10 s")
                    }
                }

                // The row appears if there are audio or subtitle tracks or more than one video
                // quality. A single quality offers nothing to choose, so it gets no menu.
                if (state.tracks.audio.isNotEmpty() ||
                    state.tracks.subtitles.isNotEmpty() ||
                    state.tracks.videoQualities.size > 1
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        if (state.tracks.audio.isNotEmpty()) {
                            TrackMenu(
                                title = "Audio",
                                tracks = state.tracks.audio,
                                automaticLabel = "Automático",
                                onAutomatic = { controller.useAutomaticSelection(PlaybackTrackKind.AUDIO) },
                                onSelect = controller::selectTrack
                            )
                        }
                        if (state.tracks.subtitles.isNotEmpty()) {
                            TrackMenu(
                                title = "Subtítulos",
                                tracks = state.tracks.subtitles,
                                automaticLabel = "Desactivados",
                                onAutomatic = { controller.disableSubtitles() },
                                onSelect = controller::selectTrack
                            )
                        }
                        if (state.tracks.videoQualities.size > 1) {
                            TrackMenu(
                                title = "Calidad",
                                tracks = state.tracks.videoQualities,
                                automaticLabel = "Automática",
                                onAutomatic = { controller.useAutomaticSelection(PlaybackTrackKind.VIDEO_QUALITY) },
                                onSelect = controller::selectTrack
                            )
                        }
                    }
                }

                // The button needs both the end-of-video window and a callback. If upNextTitle is
                // given without onPlayNext, no button appears.
                if (showUpNext && onPlayNext != null) {
                    Button(
                        onClick = onPlayNext,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Siguiente · $upNextTitle")
                    }
                }

                // The error text is inside the panel, so it is visible only while the controls are
                // shown.
                state.errorMessage?.let { message ->
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Draws a thin track with the buffered bar first and the position bar on top, both starting from
 * the left edge. Example: a position of 30_000 in 120_000 gives 0.25 of the width. A null or zero
 * duration gives a width of 0.
 */
@Composable
private fun BufferBar(state: PlaybackUiState) {
    val totalMs = state.durationMs
    val positionFraction = if (totalMs != null && totalMs > 0) {
        (state.positionMs.toDouble() / totalMs).coerceIn(0.0, 1.0).toFloat()
    } else {
        0f
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp)
            .background(Color.White.copy(alpha = 0.25f)),
        contentAlignment = Alignment.TopStart
    ) {
        // bufferedFraction is clamped to 0..1 because fillMaxWidth takes a fraction, and the
        // progress bar is drawn over it.
        Box(
            modifier = Modifier
                .fillMaxWidth(state.bufferedFraction.coerceIn(0f, 1f))
                .height(4.dp)
                .background(Color.White.copy(alpha = 0.75f))
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(positionFraction)
                .height(4.dp)
                .background(MaterialTheme.colorScheme.primary)
        )
    }
}

/**
 * Each menu keeps its own expanded state. The button shows the label of the first selected track,
 * or the title when none is selected. The first menu entry runs onAutomatic, and tracks whose
 * supported flag is false are listed but disabled. Choosing any entry closes the menu before the
 * callback runs.
 */
@Composable
private fun TrackMenu(
    title: String,
    tracks: List<PlaybackTrack>,
    automaticLabel: String,
    onAutomatic: () -> Unit,
    onSelect: (PlaybackTrackId) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val selectedLabel = tracks.firstOrNull { it.selected }?.label
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { expanded = true }) {
            Text(selectedLabel ?: title)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(automaticLabel) },
                onClick = {
                    expanded = false
                    onAutomatic()
                }
            )
            tracks.forEach { track ->
                DropdownMenuItem(
                    text = { Text(track.label) },
                    onClick = {
                        expanded = false
                        onSelect(track.id)
                    },
                    enabled = track.supported
                )
            }
        }
    }
}

/**
 * Negative input is clamped to 0 and cut to whole seconds. Hours appear only when they are greater
 * than zero. Example: 3_725_000 ms gives 3725 s, which is "1:02:05", and 65_400 ms gives 65 s,
 * which is "01:05".
 */
private fun formatPlaybackTime(milliseconds: Long): String {
    val totalSeconds = milliseconds.coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

/*
 * Wraps an ExoPlayer for one playable item that may have several alternative source candidates,
 * and turns player callbacks into a StateFlow of PlaybackUiState. Construction checks the
 * candidates, builds the player, starts a 500 ms metrics ticker and prepares the first candidate;
 * when a VOD has no explicit start, saved progress is first loaded on a background executor.
 * Player errors are classified and passed to the retry coordinator, whose decision either
 * schedules a re-prepare, waits for a validated network, or moves to the next candidate before
 * reporting an error. Player access and the mutable fields stay on the player's application looper
 * through onPlayerThread or handler posts, while progress writes run on a single background
 * thread. close releases everything once, after a final forced progress save.
 */
package com.lormerio.mobile.feature.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException

/**
 * Public controller for one item; callers may invoke the public methods from any thread, because
 * each one is routed onto the player looper.
 */
class AndroidPlaybackController(
    context: Context,
    private val candidates: List<PlaybackRequest>,
    private val progressStore: PlaybackProgressStore = NoOpPlaybackProgressStore,
    private val progressPolicy: VodProgressPolicy = VodProgressPolicy(),
    private val retryCoordinator: PlaybackRetryCoordinator = PlaybackRetryCoordinator(),
    private val networkMonitor: ValidatedNetworkMonitor = AndroidValidatedNetworkMonitor(context.applicationContext),
) : Closeable {
    /**
     * Convenience form for a single source: the request becomes a one-element candidate list, so
     * fallback never has another candidate to try.
     */
    constructor(
        context: Context,
        request: PlaybackRequest,
        progressStore: PlaybackProgressStore = NoOpPlaybackProgressStore,
        progressPolicy: VodProgressPolicy = VodProgressPolicy(),
        retryCoordinator: PlaybackRetryCoordinator = PlaybackRetryCoordinator(),
        networkMonitor: ValidatedNetworkMonitor = AndroidValidatedNetworkMonitor(context.applicationContext),
    ) : this(
        context = context,
        candidates = listOf(request),
        progressStore = progressStore,
        progressPolicy = progressPolicy,
        retryCoordinator = retryCoordinator,
        networkMonitor = networkMonitor,
    )

    /**
     * Runs before every property initializer below because Kotlin executes init blocks and
     * initializers in declaration order, so invalid candidate lists fail before a player is built.
     * Candidates must share mediaId and mode, since progress, liveness and autoplay are all read
     * from the first candidate only.
     */
    init {
        require(candidates.isNotEmpty()) { "At least one playback candidate is required" }
        val primary = candidates.first()
        require(candidates.all { it.mediaId == primary.mediaId && it.mode == primary.mode }) {
            "All candidates must represent the same playback item"
        }
    }

    private val applicationContext = context.applicationContext
    /**
     * Decoder fallback lets the renderer try another decoder when the preferred one fails to
     * initialise.
     */
    private val renderersFactory = DefaultRenderersFactory(applicationContext)
        .setEnableDecoderFallback(true)
    private val trackSelector = DefaultTrackSelector(applicationContext)
    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()
    /**
     * Internal rather than private, so code in the same module can reach the underlying player
     * directly.
     */
    internal val media3Player = ExoPlayer.Builder(applicationContext, renderersFactory)
        .setTrackSelector(trackSelector)
        .setAudioAttributes(audioAttributes, true)
        .setHandleAudioBecomingNoisy(true)
        .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
        .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
        .build()
    /**
     * Bound to the player's application looper; every post through this handler runs on the same
     * thread that owns the player and this class's mutable fields.
     */
    private val handler = Handler(media3Player.applicationLooper)
    /**
     * A single thread applies progress loads and writes in the order they are submitted. As a
     * daemon it does not keep the process alive.
     */
    private val progressExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "lormerio-vod-progress").apply { isDaemon = true }
    }

    /**
     * Only isLive is set at first; status, metrics and tracks are filled in by later updates.
     */
    private val mutableState = MutableStateFlow(
        PlaybackUiState(
            isLive = candidates.first().isLive,
        ),
    )
    val state: StateFlow<PlaybackUiState> = mutableState.asStateFlow()

    /**
     * Index into candidates of the source being played; it only ever increases, in
     * tryNextFallback.
     */
    private var candidateIndex = 0
    private var retryRunnable: Runnable? = null
    /**
     * Most recent classified error; cleared when playback reaches READY and read when the
     * coordinator decides to stop.
     */
    private var lastFailure: PlaybackFailure? = null
    /**
     * Progress is never persisted before the first prepare, so a position of 0 from an empty
     * player is never saved.
     */
    private var preparedAtLeastOnce = false
    private var released = false
    /**
     * Remembers whether playback should resume on onHostStart, captured before onHostStop pauses.
     */
    private var resumeAfterHostStop = false
    /**
     * The play intent that is reapplied on every prepare and retry, so a re-prepare does not start
     * playback the user paused.
     */
    private var desiredPlayWhenReady = candidates.first().autoplay
    /**
     * Baseline for throttling periodic saves; reset on each prepare so the first periodic save
     * waits a full interval.
     */
    private var lastPersistElapsedMs = SystemClock.elapsedRealtime()

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> setStatus(PlaybackStatus.BUFFERING)
                Player.STATE_READY -> {
                    // Reaching READY resets the coordinator and clears the retry number and error
                    // message shown to the user.
                    retryCoordinator.onPlaybackReady()
                    lastFailure = null
                    setStatus(PlaybackStatus.READY, retryNumber = null, errorMessage = null)
                }
                Player.STATE_ENDED -> {
                    setStatus(PlaybackStatus.ENDED)
                    // A forced save at the end lets the progress policy record the item as
                    // finished.
                    persistProgress(force = true)
                }
            }
            updateMetrics()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updateMetrics()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            updateMetrics()
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Rebuilt on every track change, so the UI's selected flags follow the player's
            // current selection.
            mutableState.value = mutableState.value.copy(tracks = tracks.toPlaybackTracks())
        }

        override fun onPlayerError(error: PlaybackException) {
            // A pending retry is cancelled first so an older scheduled retry cannot run alongside
            // the new decision.
            cancelScheduledRetry()
            val failure = Media3FailureClassifier.classify(error)
            lastFailure = failure
            // The decision depends on both the failure kind and whether the network is currently
            // validated.
            handleRetryDecision(retryCoordinator.onFailure(failure, networkMonitor.isValidated))
        }
    }

    private val metricsTicker = object : Runnable {
        override fun run() {
            // Stops the loop after release; removeCallbacks in release also drops any pending run.
            if (released) return
            updateMetrics()
            // Non-forced, so writes are throttled to PROGRESS_INTERVAL_MS and happen only while
            // playing.
            persistProgress(force = false)
            handler.postDelayed(this, METRICS_INTERVAL_MS)
        }
    }

    /**
     * Runs after the listener, ticker and handler above exist, because it registers or posts them.
     */
    init {
        media3Player.addListener(playerListener)
        networkMonitor.setListener { validated ->
            handler.post {
                if (!released && validated && mutableState.value.status == PlaybackStatus.WAITING_FOR_NETWORK) {
                    // Only a waiting-for-network state reacts; validation at any other time does
                    // not trigger a retry.
                    handleRetryDecision(retryCoordinator.onValidatedNetwork())
                }
            }
        }
        handler.post(metricsTicker)
        // Starts preparation; this may complete later, after a background progress load.
        restoreThenPrepare()
    }

    fun play() = onPlayerThread {
        desiredPlayWhenReady = true
        // Updating the intent first means a later retry or fallback prepare keeps playing.
        media3Player.play()
    }

    fun pause() = onPlayerThread {
        desiredPlayWhenReady = false
        media3Player.pause()
        // Pausing is a natural checkpoint, so the position is saved right away instead of waiting
        // for the throttle.
        persistProgress(force = true)
    }

    fun togglePlayPause() = onPlayerThread {
        // Already on the player thread here, so the nested pause() or play() runs inline rather
        // than being posted again.
        if (media3Player.playWhenReady) pause() else play()
    }

    fun seekBackTenSeconds() = onPlayerThread {
        // Live or other non-seekable items ignore the request; the step is SEEK_INCREMENT_MS.
        if (media3Player.isCurrentMediaItemSeekable) media3Player.seekBack()
    }

    fun seekForwardTenSeconds() = onPlayerThread {
        if (media3Player.isCurrentMediaItemSeekable) media3Player.seekForward()
    }

    /**
     * Clamps into [0, duration]: with a 120000 ms duration, -500 becomes 0 and 200000 becomes
     * 120000; with an unknown duration only the lower bound applies.
     */
    fun seekTo(positionMs: Long) = onPlayerThread {
        if (!media3Player.isCurrentMediaItemSeekable) return@onPlayerThread
        val duration = knownDurationMs()
        val bounded = positionMs.coerceAtLeast(0L).let { value ->
            if (duration == null) value else value.coerceAtMost(duration)
        }
        media3Player.seekTo(bounded)
        // Refreshes the published position immediately instead of waiting up to 500 ms for the
        // ticker.
        updateMetrics()
    }

    /**
     * Silently ignores ids whose group is gone, whose group type no longer matches the kind, whose
     * index is out of range, or whose track is unsupported, since ids may come from an older track
     * list.
     */
    fun selectTrack(id: PlaybackTrackId) = onPlayerThread {
        val group = media3Player.currentTracks.groups.getOrNull(id.groupIndex) ?: return@onPlayerThread
        val trackType = id.kind.media3TrackType()
        if (group.type != trackType || id.trackIndex !in 0 until group.length) return@onPlayerThread
        if (!group.isTrackSupported(id.trackIndex)) return@onPlayerThread
        // Existing overrides of this type are cleared first so only one override applies, and the
        // type is re-enabled so picking a subtitle also undoes disableSubtitles.
        media3Player.trackSelectionParameters = media3Player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(trackType)
            .setTrackTypeDisabled(trackType, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, id.trackIndex))
            .build()
    }

    /**
     * Drops any manual override for this kind and re-enables it, returning selection to the track
     * selector.
     */
    fun useAutomaticSelection(kind: PlaybackTrackKind) = onPlayerThread {
        val trackType = kind.media3TrackType()
        media3Player.trackSelectionParameters = media3Player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(trackType)
            .setTrackTypeDisabled(trackType, false)
            .build()
    }

    /**
     * Disabling the text type turns off every subtitle track; the cleared override keeps a
     * previous manual choice from coming back on re-enable.
     */
    fun disableSubtitles() = onPlayerThread {
        val trackType = C.TRACK_TYPE_TEXT
        media3Player.trackSelectionParameters = media3Player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(trackType)
            .setTrackTypeDisabled(trackType, true)
            .build()
    }

    fun onHostStop() = onPlayerThread {
        // Read before pause(), which would otherwise make playWhenReady false and lose the user's
        // intent.
        resumeAfterHostStop = media3Player.playWhenReady
        desiredPlayWhenReady = false
        media3Player.pause()
        persistProgress(force = true)
    }

    fun onHostStart() = onPlayerThread {
        // Resumes only when playback was active at the last host stop; the flag is consumed so one
        // start resumes once.
        if (resumeAfterHostStop) {
            resumeAfterHostStop = false
            desiredPlayWhenReady = true
            media3Player.play()
        }
    }

    /**
     * Release must run on the player looper; from another thread it is posted, so the player is
     * still alive for a short time after close returns.
     */
    override fun close() {
        if (Looper.myLooper() == media3Player.applicationLooper) {
            releaseOnPlayerThread()
        } else {
            handler.post(::releaseOnPlayerThread)
        }
    }

    private fun restoreThenPrepare() {
        val request = candidates.first()
        val explicitStart = request.startPositionMs
        val mode = request.mode as? PlaybackMode.Vod
        // An explicit start position wins; non-VOD modes have no progress key, so both prepare at
        // once.
        if (explicitStart != null || mode == null) {
            onPlayerThread { prepareCandidate(explicitStart) }
            return
        }
        // Saved VOD progress is loaded off the player thread, then preparation resumes on it.
        progressExecutor.execute {
            // A failed load is treated as no saved progress; the policy then decides the start
            // from a null record.
            val saved = runCatching { progressStore.load(mode.progressKey) }.getOrNull()
            val restored = progressPolicy.restorePositionMs(mode, saved)
            handler.post {
                // The controller may have been closed while loading, so preparation is skipped
                // after release.
                if (!released) prepareCandidate(restored)
            }
        }
    }

    /**
     * Builds a fresh source for candidates[candidateIndex], each with its own OkHttp client
     * carrying that request's headers, and starts it with the current play intent.
     */
    private fun prepareCandidate(startPositionMs: Long?) {
        if (released) return
        val request = candidates[candidateIndex]
        setStatus(PlaybackStatus.PREPARING, errorMessage = null)
        val mediaItem = MediaItem.Builder()
            .setMediaId(request.mediaId)
            .setUri(Uri.parse(request.uri))
            .setMimeType(request.format.mimeType)
            .build()
        // OkHttpDataSource routes media loads through this client, so redirects and the header
        // interceptor apply to every request the source makes.
        val dataSourceFactory = OkHttpDataSource.Factory(
            OkHttpClient.Builder()
                .addNetworkInterceptor(OriginBoundHeadersInterceptor(request.uri, request.headers))
                .followRedirects(true)
                .followSslRedirects(true)
                .build(),
        )
        val mediaSource = DefaultMediaSourceFactory(applicationContext)
            .setDataSourceFactory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(FailFastLoadErrorHandlingPolicy)
            .createMediaSource(mediaItem)
        media3Player.setMediaSource(mediaSource)
        // A start of 0 or null leaves the player at its default position, which for live streams
        // is the live edge.
        if (startPositionMs != null && startPositionMs > 0L) {
            media3Player.seekTo(startPositionMs)
        }
        preparedAtLeastOnce = true
        lastPersistElapsedMs = SystemClock.elapsedRealtime()
        media3Player.playWhenReady = desiredPlayWhenReady
        media3Player.prepare()
        updateMetrics()
    }

    private fun handleRetryDecision(decision: RetryDecision) {
        when (decision) {
            is RetryDecision.RetryAfter -> scheduleRetry(decision)
            is RetryDecision.AwaitValidatedNetwork -> setStatus(
                status = PlaybackStatus.WAITING_FOR_NETWORK,
                retryNumber = decision.retryNumber,
                errorMessage = "Esperando una conexión validada…",
            )
            // Stop first tries another candidate; ERROR is shown only when no fallback applies. A
            // missing failure is treated as Unknown.
            RetryDecision.Stop -> {
                val failure = lastFailure ?: PlaybackFailure.Unknown
                if (!tryNextFallback(failure)) {
                    setStatus(PlaybackStatus.ERROR, retryNumber = null, errorMessage = failure.userMessage())
                }
            }
        }
    }

    /**
     * Shows RETRYING with the attempt number, then waits delayMs on the player looper before
     * re-checking with the coordinator.
     */
    private fun scheduleRetry(decision: RetryDecision.RetryAfter) {
        cancelScheduledRetry()
        setStatus(
            status = PlaybackStatus.RETRYING,
            retryNumber = decision.retryNumber,
            errorMessage = "Reintentando la reproducción…",
        )
        val runnable = Runnable {
            retryRunnable = null
            if (released) return@Runnable
            // The coordinator is asked again at fire time, because the network may have dropped
            // during the delay.
            when (val recheck = retryCoordinator.beforeRetry(networkMonitor.isValidated)) {
                is RetryDecision.RetryAfter -> {
                    // After a behind-live-window failure, re-preparing at the old position would
                    // fail again, so playback jumps to the default live position.
                    if (lastFailure == PlaybackFailure.BehindLiveWindow) {
                        media3Player.seekToDefaultPosition()
                    }
                    media3Player.playWhenReady = desiredPlayWhenReady
                    // Re-prepares the media source already set, so the same candidate is retried.
                    media3Player.prepare()
                    setStatus(PlaybackStatus.PREPARING, retryNumber = recheck.retryNumber, errorMessage = null)
                }
                else -> handleRetryDecision(recheck)
            }
        }
        retryRunnable = runnable
        handler.postDelayed(runnable, decision.delayMs)
    }

    private fun tryNextFallback(failure: PlaybackFailure): Boolean {
        // Fallback applies only to network, HTTP and format failures, and only while a later
        // candidate exists.
        if (!failure.canUseSourceFallback() || candidateIndex + 1 >= candidates.size) return false
        // VOD continues from the last published position; for example a failure at 42000 ms starts
        // the next candidate at 42000 ms. Live starts the next candidate at its default position.
        val startPosition = if (candidates.first().isLive) null else mutableState.value.positionMs
        candidateIndex += 1
        prepareCandidate(startPosition)
        return true
    }

    /**
     * Publishes position, buffer and duration. Buffered is never below position, so
     * bufferedAheadMs is never negative.
     */
    private fun updateMetrics() {
        if (released) return
        val position = media3Player.currentPosition.coerceAtLeast(0L)
        val buffered = media3Player.bufferedPosition.coerceAtLeast(position)
        val duration = knownDurationMs()
        // For example buffered 30000 ms of a 120000 ms duration gives 0.25; an unknown duration
        // gives 0.
        val fraction = if (duration == null || duration <= 0L) {
            0f
        } else {
            (buffered.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0).toFloat()
        }
        mutableState.value = mutableState.value.copy(
            isPlaying = media3Player.isPlaying,
            playWhenReady = media3Player.playWhenReady,
            positionMs = position,
            durationMs = duration,
            bufferedPositionMs = buffered,
            bufferedAheadMs = (buffered - position).coerceAtLeast(0L),
            bufferedFraction = fraction,
            isSeekable = media3Player.isCurrentMediaItemSeekable,
        )
    }

    /**
     * Omitted retryNumber and errorMessage keep their current values, so a BUFFERING update does
     * not erase a shown retry number.
     */
    private fun setStatus(
        status: PlaybackStatus,
        retryNumber: Int? = mutableState.value.retryNumber,
        errorMessage: String? = mutableState.value.errorMessage,
    ) {
        mutableState.value = mutableState.value.copy(
            status = status,
            retryNumber = retryNumber,
            errorMessage = errorMessage,
        )
    }

    private fun persistProgress(force: Boolean) {
        // Nothing is saved before the first prepare, after release, or for live content.
        if (!preparedAtLeastOnce || released || candidates.first().isLive) return
        val now = SystemClock.elapsedRealtime()
        // Unforced saves need active playback and 15000 ms since the last save; for example 10000
        // ms after the last save the call returns without writing.
        if (!force && (!media3Player.isPlaying || now - lastPersistElapsedMs < PROGRESS_INTERVAL_MS)) return
        lastPersistElapsedMs = now
        // The policy turns position and duration into a save, complete, remove or ignore mutation;
        // the wall-clock time goes into the saved record.
        val mutation = progressPolicy.mutationFor(
            mode = candidates.first().mode,
            positionMs = media3Player.currentPosition.coerceAtLeast(0L),
            durationMs = knownDurationMs(),
            nowEpochMs = System.currentTimeMillis(),
        )
        enqueueProgress(mutation)
    }

    private fun enqueueProgress(mutation: ProgressMutation) {
        // Ignore is filtered here so no empty task is queued.
        if (mutation == ProgressMutation.Ignore) return
        try {
            progressExecutor.execute {
                // Store failures are swallowed so one failed write does not kill the single
                // progress thread.
                runCatching {
                    when (mutation) {
                        is ProgressMutation.Save -> progressStore.save(mutation.progress)
                        is ProgressMutation.Complete -> progressStore.save(mutation.progress)
                        is ProgressMutation.Remove -> progressStore.remove(mutation.key)
                        // Present only for an exhaustive when; Ignore never reaches this point.
                        ProgressMutation.Ignore -> Unit
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // The executor has already been shut down; the write is dropped.
        }
    }

    private fun releaseOnPlayerThread() {
        if (released) return
        // Saved before released is set, because persistProgress returns early once released is
        // true.
        persistProgress(force = true)
        released = true
        cancelScheduledRetry()
        handler.removeCallbacks(metricsTicker)
        networkMonitor.setListener(null)
        networkMonitor.close()
        retryCoordinator.cancel()
        media3Player.removeListener(playerListener)
        media3Player.release()
        // shutdown lets queued progress writes finish but rejects new ones, which enqueueProgress
        // catches.
        progressExecutor.shutdown()
        // Published last so observers see RELEASED with playback flags cleared.
        mutableState.value = mutableState.value.copy(
            status = PlaybackStatus.RELEASED,
            isPlaying = false,
            playWhenReady = false,
        )
    }

    private fun cancelScheduledRetry() {
        // Removes only the tracked runnable, leaving the metrics ticker and other posts in place.
        retryRunnable?.let(handler::removeCallbacks)
        retryRunnable = null
    }

    private fun knownDurationMs(): Long? {
        // C.TIME_UNSET and non-positive values both become null, so callers treat a missing and a
        // zero duration the same way.
        val duration = media3Player.duration
        return duration.takeIf { it != C.TIME_UNSET && it > 0L }
    }

    // Runs the block on the player's looper, posting it when called from another thread.
    private inline fun onPlayerThread(crossinline block: () -> Unit) {
        // released is checked at call time and again when the post runs, since close may happen in
        // between.
        if (released) return
        if (Looper.myLooper() == media3Player.applicationLooper) {
            block()
        } else {
            handler.post { if (!released) block() }
        }
    }

    /**
     * Maps the player's track groups into audio, subtitle and video lists; other group types are
     * skipped. Ids keep the group index and track index so selectTrack can find the track again.
     */
    private fun Tracks.toPlaybackTracks(): PlaybackTracks {
        val audio = mutableListOf<PlaybackTrack>()
        val subtitles = mutableListOf<PlaybackTrack>()
        val video = mutableListOf<PlaybackTrack>()
        groups.forEachIndexed { groupIndex, group ->
            val kind = when (group.type) {
                C.TRACK_TYPE_AUDIO -> PlaybackTrackKind.AUDIO
                C.TRACK_TYPE_TEXT -> PlaybackTrackKind.SUBTITLE
                C.TRACK_TYPE_VIDEO -> PlaybackTrackKind.VIDEO_QUALITY
                else -> return@forEachIndexed
            }
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val width = format.width.takeIf { it > 0 }
                val height = format.height.takeIf { it > 0 }
                val bitrate = format.bitrate.takeIf { it > 0 }
                // Language and label pass through safeTrackText, so unusable values fall back to
                // generated names.
                val language = format.language.safeTrackText()
                val label = format.label.safeTrackText()
                val fallback = when (kind) {
                    // Counters come from the list size before adding, so the third unnamed audio
                    // track becomes Audio 3, numbered across all groups of that kind.
                    PlaybackTrackKind.AUDIO -> language ?: "Audio ${audio.size + 1}"
                    PlaybackTrackKind.SUBTITLE -> language ?: "Subtítulo ${subtitles.size + 1}"
                    PlaybackTrackKind.VIDEO_QUALITY -> buildString {
                        // For example height 720 and bitrate 2500000 give 720p · 2500 kb/s; with
                        // no height the name falls back to a counter.
                        append(height?.let { "${it}p" } ?: "Vídeo ${video.size + 1}")
                        bitrate?.let { append(" · ${it / 1_000} kb/s") }
                    }
                }
                val track = PlaybackTrack(
                    id = PlaybackTrackId(groupIndex = groupIndex, trackIndex = trackIndex, kind = kind),
                    label = label ?: fallback,
                    language = language,
                    selected = group.isTrackSelected(trackIndex),
                    supported = group.isTrackSupported(trackIndex),
                    bitrate = bitrate,
                    width = width,
                    height = height,
                )
                when (kind) {
                    PlaybackTrackKind.AUDIO -> audio += track
                    PlaybackTrackKind.SUBTITLE -> subtitles += track
                    PlaybackTrackKind.VIDEO_QUALITY -> video += track
                }
            }
        }
        return PlaybackTracks(
            audio = audio,
            subtitles = subtitles,
            videoQualities = video,
            subtitlesDisabled = subtitles.all { !it.selected },
        )
    }

    private companion object {
        /**
         * Period of the metrics ticker, which also drives throttled progress saves.
         */
        const val METRICS_INTERVAL_MS = 500L
        const val PROGRESS_INTERVAL_MS = 15_000L
        const val SEEK_INCREMENT_MS = 10_000L
    }
}

/**
 * Walks the cause chain from this throwable outward and returns the first one of type T, or null
 * when none matches.
 */
private inline fun <reified T : Throwable> Throwable.findCause(): T? {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) return current
        current = current.cause
    }
    return null
}

private inline fun <reified T : Throwable> Throwable.hasCause(): Boolean = findCause<T>() != null

/**
 * True when any throwable in the chain is one of these socket or stream errors; ConnectException
 * and NoRouteToHostException are also SocketException subclasses, so the last check would match
 * them as well.
 */
internal fun Throwable.hasAnyNetworkCause(): Boolean =
    hasCause<UnknownHostException>() ||
        hasCause<ConnectException>() ||
        hasCause<NoRouteToHostException>() ||
        hasCause<SocketException>() ||
        hasCause<EOFException>()

/**
 * Only failures tied to a specific source qualify; decoder, DRM and unknown failures do not switch
 * candidates.
 */
internal fun PlaybackFailure.canUseSourceFallback(): Boolean =
    this == PlaybackFailure.NetworkConnection ||
        this == PlaybackFailure.NetworkTimeout ||
        this is PlaybackFailure.HttpStatus ||
        this == PlaybackFailure.SourceFormat

/**
 * Network and HTTP failures share one message; anything not listed falls to the generic message.
 */
internal fun PlaybackFailure.userMessage(): String = when (this) {
    PlaybackFailure.NetworkConnection,
    PlaybackFailure.NetworkTimeout,
    is PlaybackFailure.HttpStatus -> "No se pudo recuperar el vídeo desde la red."
    PlaybackFailure.Decoder -> "Este dispositivo no puede decodificar el vídeo."
    PlaybackFailure.Drm -> "No se pudo autorizar la reproducción."
    else -> "No se pudo reproducir este contenido."
}

/**
 * Maps the app's track kinds to Media3 track type constants, used both when selecting tracks and
 * when disabling them.
 */
internal fun PlaybackTrackKind.media3TrackType(): Int = when (this) {
    PlaybackTrackKind.AUDIO -> C.TRACK_TYPE_AUDIO
    PlaybackTrackKind.SUBTITLE -> C.TRACK_TYPE_TEXT
    PlaybackTrackKind.VIDEO_QUALITY -> C.TRACK_TYPE_VIDEO
}

/**
 * Returns the trimmed text only when it is non-empty, at most 80 characters, free of control
 * characters and free of URL schemes or token parameters; otherwise null, so the caller falls back
 * to a generated name.
 */
internal fun String?.safeTrackText(): String? {
    val text = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (text.length > 80) return null
    if (text.any { Character.isISOControl(it) }) return null
    if (
        text.contains("http://", ignoreCase = true) ||
        text.contains("https://", ignoreCase = true) ||
        text.contains("token=", ignoreCase = true)
    ) {
        return null
    }
    return text
}

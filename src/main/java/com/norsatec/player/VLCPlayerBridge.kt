/*
 * Connects a WebView page to a LibVLC player that draws into a native SurfaceView. JavaScript
 * calls the @JavascriptInterface methods, which mostly post their work to the main-thread handler,
 * and player events flow back to the page as scripts evaluated in the WebView. Each stop or
 * release bumps playbackSessionId, and events, watchdogs, subtitle callbacks and deferred starts
 * compare a captured session id against it, so work from an older stream is dropped. A start waits
 * until a session is pending, the container has a size and the surface is valid. Stop and release
 * hand the blocking native teardown to a single-thread executor, and isStopping holds new starts
 * back until that teardown has finished.
 */
package com.norsatec.player

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IVLCVout
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves as both the VLC vout callback and the SurfaceHolder callback: it registers itself on the
 * surface holder in createVLCAndViews and on the vout in attachVideoSurface.
 */
class VLCPlayerBridge(
    internal val context: Context,
    private val webView: WebView,
    @JvmField internal val videoContainer: FrameLayout,
    initialTheme: NativeTheme = NativeTheme.refinedNavyTheme
) : IVLCVout.Callback, SurfaceHolder.Callback {

    /**
     * The engine and the player are created together in createVLCAndViews and cleared together on
     * rebuild or release; mediaPlayer is built from the current libVLC, so the player is released
     * before the engine.
     */
    internal var libVLC: LibVLC? = null
    @JvmField internal var mediaPlayer: MediaPlayer? = null
    @JvmField internal var surfaceView: SurfaceView? = null
    @JvmField internal var nativeOverlay: NativeOverlay? = null
    internal var loadingOverlay: NativeLoadingView? = null
    /**
     * Created lazily by showSeekOverlay and set back to null on rebuild or release, so the next
     * show adds a new one to the container.
     */
    private var seekOverlay: FrameLayout? = null
    private val theme = NativeThemeBindings(initialTheme)
    private fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
    private var audioManager: AudioManager? = null
    /**
     * Set by requestAudioFocus, cleared on a loss and by abandonAudioFocus; ducking leaves it
     * unchanged.
     */
    private var hasAudioFocus = false
    // Set when a focus loss paused a playing player, so only that pause is undone on regain.
    private var resumeOnFocusGain = false
    /**
     * Kept so abandonAudioFocus on Android O and later can hand back the same request object that
     * was granted.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so stop and release teardowns run one at a time in the order they
     * were queued; it is a var because runInitialize replaces one that has been shut down.
     */
    private var stopExecutor = Executors.newSingleThreadExecutor()

    internal var isInitialized = false
    internal var currentUrl: String? = null
    /**
     * True while a start is in flight; Playing, errors, the hard timeout, stop and release clear
     * it, and both maybeStartPendingPlayback and the watchdogs require it.
     */
    internal var isPreparingPlayback = false
    /**
     * Set by whichever of the Vout or TimeChanged events arrives first. It gates the
     * once-per-session first-frame work and chooses between the loading and the seek spinner in
     * Buffering.
     */
    internal var hasReceivedFirstFrame = false
    /**
     * The pendingPlay fields describe a start that is waiting for the surface and layout; a
     * pendingPlaySessionId of 0 means nothing is pending, because isCurrentSession never accepts
     * 0.
     */
    internal var pendingPlayUrl: String? = null
    internal var pendingPlayTitle: String? = null
    internal var pendingPlaySessionId = 0L
    /**
     * Holds the session whose start has already been issued, so a second trigger for that session
     * does nothing and surfaceCreated knows to reattach the vout; it goes back to 0 with the rest
     * of the pending state.
     */
    internal var startIssuedSessionId = 0L
    /**
     * Only grows, through nextPlaybackSession; any id captured earlier becomes stale once stop or
     * release bumps it.
     */
    @JvmField internal var playbackSessionId = 0L
    private var isSurfaceReady = false
    /**
     * True from runStop until the background teardown posts its reset to mainHandler. While it is
     * true, isCurrentSession returns false and runWhenNotStopping defers its action.
     */
    @JvmField internal var isStopping = false

    // Startup watchdogs for slow or stalled streams
    private var startupSoftTimeoutRunnable: Runnable? = null
    /**
     * Both runnables are kept after postDelayed so cancelStartupWatchdogs can remove exactly these
     * callbacks.
     */
    private var startupHardTimeoutRunnable: Runnable? = null

    // Throttles onTimeChanged notifications to 1/sec
    internal var lastTimeNotifyMs = 0L

    /**
     * Invoked with true on Playing and with false on Paused, Stopped, EndReached and errors,
     * including a Stopped event that is suppressed for the page.
     */
    private var onPlaybackActivityChanged: ((Boolean) -> Unit)? = null
    internal var onPlayStarted: (() -> Unit)? = null

    // Consecutive error tracking for auto-recovery
    private var consecutiveErrors = 0

    /**
     * Serves as the re-entry guard for startProgressUpdates and as the flag each loop pass checks,
     * so clearing it ends the loop even when a pass is already queued.
     */
    private var isProgressUpdating = false
    private var progressUpdateRunnable: Runnable? = null

    // Subtitle search params (passed via play())
    internal var pendingSubtitleFilename: String? = null
    internal var pendingSubtitleLanguage: String? = null
    /**
     * Set by triggerSubtitleFetch to the session that asked for subtitles and reset to 0 by
     * runStop and runRelease; 0 is never a current session.
     */
    @JvmField internal var subtitleRequestSessionId: Long = 0L
    private val subtitleFetcher = SubtitleFetcher()
    /**
     * Both values start blank, and triggerSubtitleFetch skips the fetch while either one is blank;
     * configureSubtitleProxy fills them.
     */
    private var supabaseUrl: String = ""
    private var supabaseAnonKey: String = ""
    /**
     * When true, the next Stopped event clears it and sends nothing to the page. runStop resets it
     * to false, so a stop the page asked for is reported.
     */
    internal var suppressNextStoppedEvent = false

    // VLC initialization options
    @Volatile
    private var preferredAudioLanguage: String? = null
    /**
     * The mode that was requested. appliedAudioOutputMode is the mode the live engine was built
     * with, and a difference between the two means a rebuild is pending.
     */
    private var audioOutputMode: String = AUDIO_OUTPUT_PCM
    /**
     * Starts empty and so matches neither mode until createVLCAndViews records the mode it built
     * the engine with.
     */
    private var appliedAudioOutputMode: String = ""

    companion object {
        private const val TAG = "VLCPlayerBridge"

        /**
         * Every debug message passes through LogSafety.redactSensitive before it reaches Log.d.
         */
        fun log(message: String) {
            Log.d(TAG, LogSafety.redactSensitive(message))
        }

        /**
         * Builds the text with LogSafety.describeError; callers pass null when there is no
         * exception, as the EncounteredError event does.
         */
        private fun logError(message: String, throwable: Throwable?): Int {
            return Log.e(TAG, LogSafety.describeError(message, throwable))
        }
        private const val AUDIO_OUTPUT_PASSTHROUGH = "passthrough"
        private const val AUDIO_OUTPUT_PCM = "pcm"
        /**
         * Three errors in a row, with no Playing event between them, post a rebuild of the engine
         * and views.
         */
        private const val MAX_CONSECUTIVE_ERRORS = 3  // Recreate VLC after this many consecutive errors
        /**
         * Applied twice: as a global LibVLC option and again as a per-media option in
         * startMediaPlayback.
         */
        private const val NETWORK_CACHING_MS = 3000
        /**
         * The soft timeout at 15 s only reports a slow start. The hard timeout, 30 s after that at
         * 45 s, ends the session.
         */
        private const val STARTUP_SOFT_TIMEOUT_MS = 15_000L
        private const val STARTUP_HARD_TIMEOUT_MS = 45_000L
    }

    // ═══════════════════════════════════════
    // VLC Initialization
    // ═══════════════════════════════════════

    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // On regain, volume goes back to full after a duck, and a player paused by the focus
            // loss is resumed; a user's pause stays.
            AudioManager.AUDIOFOCUS_GAIN -> {
                log("Audio focus GAIN")
                hasAudioFocus = true
                mediaPlayer?.setVolume(100)
                // Resumes only when the earlier loss found the player playing. If the user paused
                // before the loss, resumeOnFocusGain is false and the player stays paused.
                if (resumeOnFocusGain && mediaPlayer?.isPlaying == false) {
                    mediaPlayer?.play()
                }
                // Cleared in every case, so a later gain cannot resume playback a second time.
                resumeOnFocusGain = false
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                log("Audio focus LOSS - pausing")
                hasAudioFocus = false
                // Read before pause(), because isPlaying would already be false afterwards; for
                // example, playing then LOSS gives true, and paused then LOSS gives false.
                resumeOnFocusGain = mediaPlayer?.isPlaying == true
                mediaPlayer?.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                log("Audio focus LOSS_TRANSIENT - pausing")
                hasAudioFocus = false
                resumeOnFocusGain = mediaPlayer?.isPlaying == true
                mediaPlayer?.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                log("Audio focus LOSS_TRANSIENT_CAN_DUCK - ducking volume")
                // Lowers the volume to 30 and leaves hasAudioFocus and resumeOnFocusGain as they
                // were; the next GAIN sets it back to 100.
                mediaPlayer?.setVolume(30)
            }
        }
    }

    /**
     * Returns false without making a request when audioManager is null, which is the case before
     * createVLCAndViews has succeeded and after release. On O and later, the listener runs on
     * mainHandler, so focus callbacks touch the player on the main thread.
     */
    internal fun requestAudioFocus(): Boolean {
        val am = audioManager ?: return false
        hasAudioFocus = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            audioFocusRequest = CompatHelpers.disableWillPauseWhenDucked(
                CompatHelpers.createFocusRequestBuilder()
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler)
            ).build()
            // audioFocusRequest was assigned just above, and the same object is kept for
            // abandonAudioFocus.
            am.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } else {
            // Before O, the request is made for the music stream, and the listener itself is what
            // abandonAudioFocus later passes back.
            val result = am.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
        log("requestAudioFocus: granted=$hasAudioFocus")
        return hasAudioFocus
    }

    /**
     * Does nothing without an audio manager. On O and later it abandons only a stored request, so
     * a second call does not call into the system again, and both fields are cleared in any case.
     */
    private fun abandonAudioFocus() {
        val am = audioManager ?: return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(audioFocusChangeListener)
        }
        hasAudioFocus = false
        audioFocusRequest = null
        log("abandonAudioFocus")
    }

    @SuppressLint("ClickableViewAccessibility")
    fun initialize() {
        if (isInitialized) {
            log("initialize() - already initialized, skipping")
            return
        }

        log("initialize() - creating libVLC and views")
        // Posted because it creates views and the LibVLC engine; isInitialized becomes true only
        // when runInitialize runs on the main thread.
        mainHandler.post { runInitialize() }
    }

    fun runInitialize() {
        // release() shut the executor down; a bridge initialized again gets a new one.
        if (stopExecutor.isShutdown) stopExecutor = Executors.newSingleThreadExecutor()
        // Builds the engine, the player and the surface views; see createVLCAndViews for what
        // happens when that fails.
        createVLCAndViews()
        isInitialized = true
        log("initialize() complete")
    }

    internal fun createVLCAndViews() {
        log("=== CREATE VLC AND VIEWS ===")

        // Clean up any existing player first
        if (libVLC != null) {
            log("Cleaning up existing player")
            // The player is released before the engine it was created from. Removing all views
            // means the rebuild adds a new surface and loading overlay, and clearing seekOverlay
            // makes the next showSeekOverlay create a new one.
            mediaPlayer?.release()
            libVLC?.release()
            mediaPlayer = null
            libVLC = null
            surfaceView = null
            loadingOverlay = null
            seekOverlay = null
            videoContainer.removeAllViews()
        }

        // VLC options for high performance streaming
        val baseOptions = arrayOf(
            "--quiet",                           // Reduce logging
            "--http-reconnect",                  // Retry failed HTTP requests
            "--network-caching=$NETWORK_CACHING_MS", // Network cache size
            "--avcodec-fast",                    // Fast decoding
            "--avcodec-threads=0",               // Multi-threaded decoding
            "--subsdec-encoding=UTF-8"           // Default subtitle encoding
        )
        // Base options, then "--spdif" only in passthrough mode, then the resampler and
        // frame-dropping options: 9 options for pcm and 10 for passthrough.
        val options = ArrayList<String>(baseOptions.toList()).apply {
            if (audioOutputMode == AUDIO_OUTPUT_PASSTHROUGH) {
                add("--spdif")
            }
            // Live decode/render behavior
            addAll(listOf(
                "--audio-resampler=soxr",
                "--drop-late-frames",
                "--skip-frames"
            ))
        }

        try {
            // On an exception the method returns before any views are built. If LibVLC succeeded
            // but MediaPlayer failed, libVLC stays set while mediaPlayer is null, which
            // ensureAudioOutputModeApplied checks for.
            libVLC = LibVLC(context, options)
            mediaPlayer = MediaPlayer(libVLC!!)
            mediaPlayer!!.setEventListener(mediaPlayerEventListener)
            // Recorded only after both objects exist, so a failed build leaves the old value and
            // keeps the mode change pending.
            appliedAudioOutputMode = audioOutputMode
            log("LibVLC created successfully with audioOutputMode=$appliedAudioOutputMode")
        } catch (e: Exception) {
            logError("Failed to create LibVLC", e)
            return
        }

        // Fetched only after the engine exists; until then requestAudioFocus returns false.
        audioManager = context.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager

        // Fills the container and can take neither key focus nor touch-mode focus.
        surfaceView = SurfaceView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Registering this bridge makes surfaceCreated call maybeStartPendingPlayback, which
            // is how a pending start proceeds once the surface exists.
            holder.addCallback(this@VLCPlayerBridge)
            isFocusable = false
            isFocusableInTouchMode = false
        }

        // Create loading overlay (loading spinner)
        createLoadingOverlay()

        // The surface is added first and the overlay second, so the overlay is drawn above the
        // video.
        videoContainer.addView(surfaceView)
        videoContainer.addView(loadingOverlay)

        // Set up loading overlay
        loadingOverlay?.visibility = View.GONE

        log("VLC views created and added to container")
    }

    private fun createLoadingOverlay() {
        // The same view class as the seek overlay, built with false where createSeekOverlay passes
        // true, and sharing the same theme bindings.
        loadingOverlay = NativeLoadingView(context, theme, false)
    }

    private fun createSeekOverlay() {
        // Created hidden and added last, so it sits above both the surface and the loading
        // overlay.
        seekOverlay = NativeLoadingView(context, theme, true).apply {
            visibility = View.GONE
        }
        videoContainer.addView(seekOverlay)
    }

    // ═══════════════════════════════════════
    // MediaPlayer Events
    // ═══════════════════════════════════════

    @JvmField internal val mediaPlayerEventListener = MediaPlayer.EventListener { event ->
        val eventSessionId = playbackSessionId
        // eventSessionId was read once when the event arrived, so every payload carries the
        // session that was current at that moment.
        when (event.type) {
            MediaPlayer.Event.Opening -> {
                log("Event: Opening session=$eventSessionId")
                // UI changes are posted to mainHandler; notifyFrontend posts its own work.
                mainHandler.post { showLoadingOverlay() }
                notifyFrontend("onBuffering", """{"percent": 0, "sessionId": $eventSessionId}""")
            }

            MediaPlayer.Event.Buffering -> {
                // The buffering value is a float percentage and goes into the JSON unchanged, for
                // example 45.5.
                val percent = event.buffering

                // Loading spinner before the first frame, seek spinner afterwards.
                if (percent < 100) {
                    // Example: 40 before the first frame shows the loading overlay, and 40 after
                    // it shows the seek overlay. 100 before the first frame changes neither, so
                    // the loading overlay stays until Vout or TimeChanged hides it.
                    if (!hasReceivedFirstFrame) {
                        mainHandler.post { showLoadingOverlay() }
                    } else {
                        mainHandler.post { showSeekOverlay() }
                    }
                } else {
                    if (hasReceivedFirstFrame) {
                        mainHandler.post {
                            hideLoadingOverlay()
                            hideSeekOverlay()
                        }
                    }
                }

                notifyFrontend("onBuffering", """{"percent": $percent, "sessionId": $eventSessionId}""")
            }

            MediaPlayer.Event.Playing -> {
                log("Event: Playing session=$eventSessionId")
                // Clearing isPreparingPlayback disarms both watchdog checks even while they are
                // still scheduled.
                isPreparingPlayback = false
                consecutiveErrors = 0  // Reset error count on successful play
                onPlaybackActivityChanged?.invoke(true)
                notifyFrontend(
                    "onPlayingChanged",
                    """{"isPlaying": true, "sessionId": $eventSessionId}"""
                )
            }

            MediaPlayer.Event.Paused -> {
                log("Event: Paused session=$eventSessionId")
                onPlaybackActivityChanged?.invoke(false)
                notifyFrontend(
                    "onPlayingChanged",
                    """{"isPlaying": false, "sessionId": $eventSessionId}"""
                )
            }

            MediaPlayer.Event.Stopped -> {
                onPlaybackActivityChanged?.invoke(false)
                // The activity callback above still fires with false; only the page event is
                // dropped, and only once.
                if (suppressNextStoppedEvent) {
                    suppressNextStoppedEvent = false
                    log("Event: Stopped suppressed during internal switch session=$eventSessionId")
                    return@EventListener
                }
                log("Event: Stopped session=$eventSessionId")
                notifyFrontend("onStopped", """{"sessionId": $eventSessionId}""")
            }

            MediaPlayer.Event.EndReached -> {
                onPlaybackActivityChanged?.invoke(false)
                log("Event: EndReached session=$eventSessionId")
                // cancelPendingRetry only cancels the startup watchdogs.
                cancelPendingRetry()
                // cleanupOnEnd neither clears currentUrl nor bumps the session, so a later runStop
                // still finds state to tear down.
                mainHandler.post { cleanupOnEnd() }
                notifyFrontend("onEnded", """{"sessionId": $eventSessionId}""")
            }

            MediaPlayer.Event.EncounteredError -> {
                onPlaybackActivityChanged?.invoke(false)
                logError("Event: EncounteredError session=$eventSessionId", null)
                cancelPendingRetry()
                // Trace: errors one and two send "Playback error occurred"; the third reaches 3,
                // posts the rebuild, resets the count to 0 and sends recovered true. A Playing
                // event between errors resets the count.
                isPreparingPlayback = false

                // Track consecutive errors
                consecutiveErrors++
                log("Consecutive errors: $consecutiveErrors / $MAX_CONSECUTIVE_ERRORS")

                // Clears the pending start and the watchdogs, hides both overlays and, when the
                // surface is visible, hides the container.
                mainHandler.post { hideFailedPlayback() }

                if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
                    // Too many errors — destroy and recreate VLC for fresh state
                    log("Max errors reached - recreating VLC")
                    // Waits through runWhenNotStopping and then rebuilds the engine and views; it
                    // does not start the failed media again.
                    mainHandler.post { runDeferredRestart() }
                    consecutiveErrors = 0

                    notifyFrontend(
                        "onError",
                        """{"error": "Playback failed after retries", "recovered": true, "sessionId": $eventSessionId}"""
                    )
                } else {
                    notifyFrontend(
                        "onError",
                        """{"error": "Playback error occurred", "sessionId": $eventSessionId}"""
                    )
                }
            }

            MediaPlayer.Event.TimeChanged -> {
                // Fallback first-frame detection when Vout hasn't fired
                if (!hasReceivedFirstFrame) {
                    // Set before anything is posted, so a later Vout event skips the first-frame
                    // work; only one of the two paths runs per session.
                    hasReceivedFirstFrame = true
                    cancelStartupWatchdogs()
                    mainHandler.post { runFirstFrameFromTimeChanged(eventSessionId) }
                    notifyFrontend("onFirstFrame", """{"sessionId": $eventSessionId}""")

                    // triggerSubtitleFetch checks the session itself and skips stale ones.
                    triggerSubtitleFetch(eventSessionId)
                }

                // Throttle onTimeChanged to 1/sec
                val now = System.currentTimeMillis()
                // Example: lastTimeNotifyMs starts at 0, so an event at 10000 is sent; one at
                // 10600 is 600 ms later and skipped; one at 11050 is 1050 ms later and sent.
                if (now - lastTimeNotifyMs >= 1000) {
                    lastTimeNotifyMs = now
                    val time = mediaPlayer?.time ?: 0L
                    val length = mediaPlayer?.length ?: 0L
                    // With a length of 0 nothing is sent, but the throttle stamp has already moved
                    // forward.
                    if (length > 0) {
                        notifyFrontend(
                            "onTimeChanged",
                            """{"time": $time, "length": $length, "sessionId": $eventSessionId}"""
                        )
                    }
                }
            }

            MediaPlayer.Event.LengthChanged -> {
                // Reports the length even when it is 0.
                val duration = mediaPlayer?.length ?: 0L
                log("Event: LengthChanged $duration ms")
                notifyFrontend(
                    "onDurationChanged",
                    """{"duration": $duration, "sessionId": $eventSessionId}"""
                )
            }

            MediaPlayer.Event.ESSelected -> {
                log("Event: ESSelected (track selected)")
                // Each track selection sends the current container size to the vout through
                // updateVideoLayout.
                mainHandler.post { updateVideoLayout() }
            }

            MediaPlayer.Event.Vout -> {
                val voutCount = event.voutCount
                log("Event: Vout count=$voutCount session=$eventSessionId")
                // A vout count of 0 is ignored, so only a real video output counts as the first
                // frame here.
                if (voutCount > 0 && !hasReceivedFirstFrame) {
                    hasReceivedFirstFrame = true
                    cancelStartupWatchdogs()
                    mainHandler.post { runFirstFrameFromVout(eventSessionId) }
                    notifyFrontend("onFirstFrame", """{"sessionId": $eventSessionId}""")
                    // Media details are logged only on this path, not on the TimeChanged fallback.
                    logMediaInfo()

                    triggerSubtitleFetch(eventSessionId)
                }
            }
        }
    }

    /**
     * Both first-frame handlers only hide the loading overlay; they differ only in the text they
     * log.
     */
    fun runFirstFrameFromTimeChanged(eventSessionId: Long) {
        log("=== FIRST FRAME (TimeChanged fallback) session=$eventSessionId ===")
        hideLoadingOverlay()
    }

    fun runFirstFrameFromVout(eventSessionId: Long) {
        log("=== FIRST FRAME (Vout) session=$eventSessionId ===")
        hideLoadingOverlay()
    }

    private fun logMediaInfo() {
        // Returns quietly when there is no player or no media set, and skips the track list when
        // audioTracks is null.
        val player = mediaPlayer ?: return
        val media = player.media ?: return

        log("=== VLC MEDIA INFO ===")
        log("Media URI: ${media.uri}")
        log("Media duration: ${player.length}ms")

        player.audioTracks?.let { tracks ->
            log("Audio tracks: ${tracks.size}")
            tracks.forEachIndexed { index, track ->
                log("  Track $index: id=${track.id}, name=${track.name}")
            }
        }
    }

    // ═══════════════════════════════════════
    // Playback Control (Called from JavaScript)
    // ═══════════════════════════════════════

    @JavascriptInterface
    fun isAvailable(): Boolean = isInitialized

    @JavascriptInterface
    fun configureAudioLanguage(language: String) {
        val normalized = language.trim().lowercase(Locale.ROOT)
        // The whole string must be two or three letters after trimming and lowercasing: " EN "
        // becomes "en" and "eng" stays, but "en-US" or "" clears the preference.
        preferredAudioLanguage = if (normalized.matches(Regex("[a-z]{2,3}"))) normalized else null
        log("configureAudioLanguage(${preferredAudioLanguage ?: "default"})")
    }

    @JavascriptInterface
    fun configureAudioOutput(mode: String) {
        val normalized = mode.lowercase(Locale.ROOT)
        // Only "passthrough", in any letter case, selects passthrough; every other value,
        // including an empty one, selects pcm.
        val resolvedMode = if (normalized == AUDIO_OUTPUT_PASSTHROUGH) AUDIO_OUTPUT_PASSTHROUGH else AUDIO_OUTPUT_PCM
        mainHandler.post {
            // Compared and changed on the main thread, in order with the playback state that
            // ensureAudioOutputModeApplied reads.
            if (audioOutputMode == resolvedMode) {
                log("configureAudioOutput($resolvedMode) - unchanged")
                return@post
            }
            log("configureAudioOutput($resolvedMode) - previous=$audioOutputMode applied=$appliedAudioOutputMode")
            audioOutputMode = resolvedMode
            // Rebuilds at once only when playback is idle; otherwise the new mode stays recorded
            // until a later ensureAudioOutputModeApplied finds it idle.
            ensureAudioOutputModeApplied()
        }
    }

    @JavascriptInterface
    fun configureOverlay(showSkipButton: Boolean, showCaptionButton: Boolean, showHeartButton: Boolean, mode: String) {
        mainHandler.post {
            // Does nothing until setNativeOverlay has been called.
            nativeOverlay?.configure(showSkipButton, showCaptionButton, showHeartButton, mode)
        }
    }

    @JavascriptInterface
    fun configureSubtitleProxy(supabaseUrl: String, anonKey: String) {
        // Stored on the calling thread without posting; triggerSubtitleFetch reads both values on
        // the main thread.
        this.supabaseUrl = supabaseUrl
        supabaseAnonKey = anonKey
        log("Subtitle proxy configured")
    }

    @JavascriptInterface
    fun play(url: String, title: String, filename: String, subtitleLanguage: String) {
        log("play() requested")
        mainHandler.post {
        // PlayStartAction receives url, subtitleLanguage, filename and title, an order that
        // differs from play's parameter list.
        runWhenNotStopping(action = PlayStartAction(this, url, subtitleLanguage, filename, title))
    }
    }

    @JavascriptInterface
    fun pause() {
        log("pause()")
        mainHandler.post { runPause() }
    }

    @JavascriptInterface
    fun resume() {
        log("resume()")
        mainHandler.post { runResume() }
    }

    @JavascriptInterface
    fun stop() {
        log("stop()")
        mainHandler.post { runStop() }
    }

    @JavascriptInterface
    fun seekTo(positionMs: Long) {
        // The position is in milliseconds and is passed to setTime as is.
        mainHandler.post { runSeekTo(positionMs) }
    }

    @JavascriptInterface
    fun setPlaybackSpeed(speed: Float) {
        // The rate is forwarded as is once the post runs; nothing happens without a player.
        mainHandler.post { mediaPlayer?.setRate(speed) }
    }

    /**
     * These getters run on the calling thread and return at once, since JavaScript needs the
     * value; without a player they return 0 or false.
     */
    @JavascriptInterface
    fun getCurrentPosition(): Long = mediaPlayer?.time ?: 0L

    @JavascriptInterface
    fun getDuration(): Long = mediaPlayer?.length ?: 0L

    @JavascriptInterface
    fun isPlaying(): Boolean = mediaPlayer?.isPlaying == true

    // ═══════════════════════════════════════
    // Subtitle JavascriptInterface Methods
    // ═══════════════════════════════════════

    @JavascriptInterface
    fun setSubtitleTrack(trackId: Int) {
        log("setSubtitleTrack($trackId)")
        mainHandler.post { runSetSubtitleTrack(trackId) }
    }

    private fun runSetSubtitleTrack(trackId: Int) {
        try {
            // The id is one from getSubtitleTracksInfo; a native failure is logged and the
            // selection left unchanged.
            mediaPlayer?.setSpuTrack(trackId)
        } catch (e: Exception) {
            logError("setSubtitleTrack($trackId) failed", e)
        }
    }

    @JavascriptInterface
    fun getSubtitleTracksInfo(): String {
        return try {
            val tracks = mediaPlayer?.spuTracks
            // No player or no tracks gives "[]", which is also the result when the native call
            // throws.
            if (tracks.isNullOrEmpty()) return "[]"
            val sb = StringBuilder("[")
            for ((i, track) in tracks.withIndex()) {
                if (i > 0) sb.append(",")
                // Example: track -1 becomes "Off", a track 2 named Eng "SDH" becomes Eng \"SDH\",
                // and a track at index 1 without a name becomes "Track 1". sanitize escapes
                // backslashes before quotes, because the other order would double the backslashes
                // it had just added.
                val name = if (track.id == -1) "Off" else {
                    sanitize(track.name ?: "Track $i")
                }
                sb.append("""{"id": ${track.id}, "name": "$name"}""")
            }
            sb.append("]")
            val json = sb.toString()
            log("getSubtitleTracksInfo: $json")
            json
        } catch (e: Exception) {
            logError("getSubtitleTracksInfo failed (VLC native)", e)
            "[]"
        }
    }

    // Escapes a track name for embedding in a quoted string
    private fun sanitize(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    @JavascriptInterface
    fun getActiveSubtitleTrack(): Int {
        return try {
            // Returns -1 without a player or after a native failure, the same id as the "Off"
            // entry.
            mediaPlayer?.spuTrack ?: -1
        } catch (e: Exception) {
            logError("getActiveSubtitleTrack failed", e)
            -1
        }
    }

    // ═════════════════════════════
    // Native Overlay Controls
    // ═════════════════════════════

    @JavascriptInterface
    fun showNextEpisode(episodeTitle: String) {
        // Each overlay method posts to the main thread, and the matching run method does the work
        // there.
        mainHandler.post { runShowNextEpisode(episodeTitle) }
    }

    @JavascriptInterface
    fun showNextEpisodeLoading(episodeTitle: String) {
        mainHandler.post { runShowNextEpisodeLoading(episodeTitle) }
    }

    @JavascriptInterface
    fun cancelNextEpisodeLoading() {
        mainHandler.post { runCancelNextEpisodeLoading() }
    }

    @JavascriptInterface
    fun hideNextEpisode() {
        mainHandler.post { runHideNextEpisode() }
    }

    @JavascriptInterface
    fun showStillWatching(episodeTitle: String) {
        mainHandler.post { runShowStillWatching(episodeTitle) }
    }

    @JavascriptInterface
    fun setHasNextEpisode(has: Boolean) {
        mainHandler.post { runSetHasNextEpisode(has) }
    }

    @JavascriptInterface
    fun setFavoriteState(isFavorite: Boolean) {
        mainHandler.post { runSetFavoriteState(isFavorite) }
    }

    fun setNativeOverlay(overlay: NativeOverlay) {
        // Until this is called, every nativeOverlay call in this class does nothing.
        this.nativeOverlay = overlay
    }

    fun setTheme(palette: NativeTheme) {
        // Updates the bindings shared by every NativeLoadingView created here, including overlays
        // that already exist.
        theme.applyTheme(palette)
    }

    fun runShowNextEpisode(episodeTitle: String) {
        nativeOverlay?.showNextEpisode(episodeTitle)
    }

    fun runShowNextEpisodeLoading(episodeTitle: String) {
        log("showNextEpisodeLoading: $episodeTitle")
        // Stops the player directly rather than through runStop, so the session, currentUrl and
        // flags stay as they were and no onStopped is sent from here; the Stopped event the player
        // raises still goes through the listener.
        mediaPlayer?.stop()
        loadingOverlay?.updateStatus("Loading next episode...", episodeTitle)
        showLoadingOverlay()
        loadingOverlay?.bringToFront()
    }

    fun runCancelNextEpisodeLoading() {
        log("cancelNextEpisodeLoading")
        hideLoadingOverlay()
        // Puts back the default status text so the next load does not show the episode message.
        loadingOverlay?.updateStatus("Loading stream...", "")
        videoContainer.visibility = View.GONE
        webView.visibility = View.VISIBLE
        // The "{}" payload carries no sessionId, unlike the onStopped sent by runStop.
        notifyFrontend("onStopped", "{}")
    }

    fun runHideNextEpisode() {
        nativeOverlay?.hideNextEpisode()
    }

    fun runShowStillWatching(episodeTitle: String) {
        nativeOverlay?.showStillWatching(episodeTitle)
    }

    fun runSetFavoriteState(isFavorite: Boolean) {
        nativeOverlay?.setFavoriteState(isFavorite)
    }

    fun runSetHasNextEpisode(has: Boolean) {
        nativeOverlay?.setHasNextEpisode(has)
    }

    fun runSeekTo(positionMs: Long) {
        mediaPlayer?.setTime(positionMs)
    }

    fun runPause() {
        mediaPlayer?.pause()
    }

    fun runResume() {
        mediaPlayer?.play()
    }

    // ═══════════════════════════════════════
    // Progress Update Loop
    // ═══════════════════════════════════════

    fun startProgressUpdates() {
        // A second call while the loop runs returns here, so only one loop exists.
        if (isProgressUpdating) return
        isProgressUpdating = true

        // Every 500 ms, each pass sends the position, duration and playing state to the overlay
        // and queues the next pass.
        progressUpdateRunnable = object : Runnable {
            override fun run() {
                // Lets stopProgressUpdates win even when this pass was already taken from the
                // queue.
                if (!isProgressUpdating) return

                val position = mediaPlayer?.time ?: 0L
                val duration = mediaPlayer?.length ?: 0L
                val isPlaying = mediaPlayer?.isPlaying == true

                // Update native overlay
                nativeOverlay?.updateProgress(position, duration)
                nativeOverlay?.updatePlayingState(isPlaying)

                // Continue loop
                mainHandler.postDelayed(this, 500)
            }
        }

        // Start immediately
        mainHandler.post(progressUpdateRunnable!!)

        log("startProgressUpdates")
    }

    fun stopProgressUpdates() {
        // Clears the flag and removes the queued pass; calling it while no loop runs only logs.
        isProgressUpdating = false
        progressUpdateRunnable?.let {
            mainHandler.removeCallbacks(it)
        }
        progressUpdateRunnable = null

        log("stopProgressUpdates")
    }

    // ═══════════════════════════════════════
    // SurfaceHolder.Callback
    // ═══════════════════════════════════════

    override fun surfaceCreated(holder: SurfaceHolder) {
        log("surfaceCreated")
        isSurfaceReady = true
        // A surface created again after the start (app resumed) gets the vout back.
        if (isCurrentSession(startIssuedSessionId)) attachVideoSurface()
        // Tries the pending start, since a valid surface is one of its conditions.
        maybeStartPendingPlayback("surfaceCreated")
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        log("surfaceChanged: ${width}x$height format=$format")

        // Resizes only when views are attached and both sizes are positive.
        mediaPlayer?.let { mp ->
            mp.vlcVout?.let { vout ->
                if (vout.areViewsAttached() && width > 0 && height > 0) {
                    vout.setWindowSize(width, height)
                }
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        log("surfaceDestroyed")
        isSurfaceReady = false
        // Detach vout so VLC stops rendering into the destroyed surface
        try {
            mediaPlayer?.vlcVout?.let { vout ->
                if (vout.areViewsAttached()) {
                    // In its own try block, so a failing removeCallback does not skip detachViews.
                    try { vout.removeCallback(this) } catch (_: Exception) {}
                    vout.detachViews()
                    log("Vout detached on surface destruction")
                }
            }
        } catch (e: Exception) {
            logError("Error detaching vout on surface destroy", e)
        }
    }

    // ═══════════════════════════════════════
    // IVLCVout.Callback
    // ═══════════════════════════════════════

    override fun onSurfacesCreated(vout: IVLCVout) {
        // Only logs; the surface state is tracked through the SurfaceHolder callbacks.
        log("onSurfacesCreated")
    }

    override fun onSurfacesDestroyed(vout: IVLCVout) {
        log("onSurfacesDestroyed")
    }

    // ═══════════════════════════════════════
    // Cleanup
    // ═══════════════════════════════════════

    fun release() {
        log("release()")
        // Posted so the teardown below runs on the main thread in order with other posted work.
        mainHandler.post { runRelease() }
    }

    fun runDeferredRestart() {
        // Waits until no stop teardown is running, so the rebuild does not overlap the background
        // stop of the old player.
        runWhenNotStopping {
            createVLCAndViews()
        }
    }

    fun runRelease() {
        // The session is bumped first, so any callback, watchdog or subtitle result already queued
        // sees a stale id.
        nextPlaybackSession("release")
        cancelPendingRetry()
        stopProgressUpdates()

        // Captured before the fields are cleared, so the background teardown works on these
        // instances while the main-thread state is reset at once.
        val playerToRelease = mediaPlayer
        val libVlcToRelease = libVLC
        mediaPlayer = null
        libVLC = null
        surfaceView = null
        loadingOverlay = null
        seekOverlay = null
        videoContainer.removeAllViews()
        // With isInitialized false, initialize may build everything again.
        isInitialized = false
        currentUrl = null
        isPreparingPlayback = false
        hasReceivedFirstFrame = false
        resetPendingPlayback()
        subtitleRequestSessionId = 0L

        // Clear subtitle fetch params
        pendingSubtitleLanguage = null
        pendingSubtitleFilename = null

        isSurfaceReady = false
        consecutiveErrors = 0

        subtitleFetcher.release()
        // Also stops the ducking and pause handling, because the focus listener is no longer
        // registered.
        abandonAudioFocus()
        videoContainer.keepScreenOn = false
        audioManager = null

        // The executor is shut down after this teardown, so the background stop and release work
        // cannot run again after release(). It is marked shut down at once (the teardown queued
        // here still runs), so an initialize() that follows starts a new one.
        if (!stopExecutor.isShutdown) {
            val releaseExecutor = stopExecutor
            // The task is queued first and the executor is shut down after; a task already queued
            // still runs after shutdown().
            releaseExecutor.execute { runReleaseTeardown(playerToRelease, libVlcToRelease, releaseExecutor) }
            releaseExecutor.shutdown()
        } else {
            log("release() stopExecutor already shut down")
        }

        log("release() UI cleanup complete")
    }

    @JvmOverloads
    fun runReleaseTeardown(playerToRelease: MediaPlayer?, libVlcToRelease: LibVLC?, executor: ExecutorService = stopExecutor) {
        try {
            // Stop, detach the views, release the player, then release the engine it was created
            // from; one exception skips the remaining steps and is logged.
            playerToRelease?.stop()
            playerToRelease?.vlcVout?.let { vout ->
                if (vout.areViewsAttached()) {
                    vout.detachViews()
                }
            }
            playerToRelease?.release()
            libVlcToRelease?.release()
        } catch (e: Exception) {
            logError("Error during release", e)
        } finally {
            log("release() background teardown complete")
            // Calling shutdown() on an executor that is already shut down has no further effect.
            executor.shutdown()
        }
    }

    // ═══════════════════════════════════════
    // Subtitle Support
    // ═══════════════════════════════════════

    private fun triggerSubtitleFetch(sessionId: Long) {
        // Reached once per session from the first-frame paths; a stale session never fetches.
        if (!isCurrentSession(sessionId)) {
            log("Subtitle fetch skipped - stale session=$sessionId current=$playbackSessionId")
            return
        }
        val filename = pendingSubtitleFilename
        // Defaults to "en" when no language was passed; the language is cleared after use, while
        // the filename stays.
        val language = pendingSubtitleLanguage ?: "en"
        pendingSubtitleLanguage = null
        // Recorded before the off, filename and proxy checks, so a skipped fetch still marks this
        // session.
        subtitleRequestSessionId = sessionId

        // Language "off" means user disabled subtitles entirely
        if (language.equals("off", ignoreCase = true)) {
            log("Subtitle fetch skipped - subtitles are off")
            return
        }

        if (filename.isNullOrBlank()) {
            log("Subtitle fetch skipped - no filename available")
            return
        }

        // Require proxy configuration
        if (supabaseUrl.isBlank() || supabaseAnonKey.isBlank()) {
            log("Subtitle fetch skipped — Supabase proxy not configured")
            return
        }

        log("Triggering subtitle fetch via proxy: filename=$filename, language=$language")
        // The indicator is posted before the fetch begins, so it shows while the request runs.
        mainHandler.post {
            showSubtitleLoadingIndicator()
        }
        // SubtitleCallbackTask adds the found subtitle and labels it, or shows "Off" when none was
        // found. Callbacks from an old session or request are dropped.
        subtitleFetcher.fetchSubtitle(
            filename, language, supabaseUrl, supabaseAnonKey
        ) { url ->
            mainHandler.post(SubtitleCallbackTask(this, sessionId, url, language))
        }
    }

    fun showSubtitleLoadingIndicator() {
        // Shown as the subtitle label while a fetch is in flight.
        nativeOverlay?.updateSubtitleLabel("\u23F3")
    }

    // ═══════════════════════════════════════
    // Media Lifecycle
    // ═══════════════════════════════════════

    internal fun nextPlaybackSession(reason: String): Long {
        // Example: with id 4, a stop makes it 5, and everything captured with 4 is stale from then
        // on.
        playbackSessionId += 1L
        log("session=$playbackSessionId $reason")
        return playbackSessionId
    }

    /**
     * Example: with playbackSessionId 5, only 5 counts, and only while no stop is running; 0 never
     * counts.
     */
    fun isCurrentSession(sessionId: Long): Boolean =
        sessionId != 0L && sessionId == playbackSessionId && !isStopping

    private fun beginPlayback(url: String, title: String, sessionId: Long) {
        // Checked again because the session may have changed since the start was queued.
        if (!isCurrentSession(sessionId)) {
            log("beginPlayback() ignored stale session=$sessionId current=$playbackSessionId")
            return
        }
        log("beginPlayback() - surface ready session=$sessionId")
        // The surface must be attached before play(), so the first frame has somewhere to render.
        attachVideoSurface()
        startMediaPlayback(url, title, sessionId)
    }

    private fun attachVideoSurface() {
        try {
            // Returns quietly when the player, the surface or its holder is missing.
            val player = mediaPlayer ?: return
            val sv = surfaceView ?: return
            val surfaceHolder = sv.holder ?: return

            val vout = player.vlcVout
            // Detaches first when views are already attached, so the video view is set on a
            // detached vout.
            if (vout.areViewsAttached()) {
                try { vout.removeCallback(this) } catch (_: Exception) {}
                vout.detachViews()
            }

            vout.setVideoView(sv)
            vout.addCallback(this)
            vout.attachViews()

            val width = sv.width
            val height = sv.height
            // Uses the surface size when laid out; otherwise the full display size, for example
            // 1920x1080, until surfaceChanged or ESSelected sends the real one.
            if (width > 0 && height > 0) {
                vout.setWindowSize(width, height)
            } else {
                // Surface may not be laid out yet; set a reasonable default
                val displayMetrics = context.resources.displayMetrics
                vout.setWindowSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
            }

        } catch (e: Exception) {
            logError("Error in attachVideoSurface()", e)
        }
    }

    private fun startMediaPlayback(url: String, title: String, sessionId: Long) {
        try {
            // A stale session returns here without touching the player.
            if (!isCurrentSession(sessionId)) {
                log("startMediaPlayback() ignored stale session=$sessionId current=$playbackSessionId")
                return
            }
            log("startMediaPlayback() session=$sessionId")
            val player = mediaPlayer
                ?: throw IllegalStateException("VLC media player unavailable")
            val vlc = libVLC
                ?: throw IllegalStateException("VLC engine unavailable")
            val uri = Uri.parse(url)

            // Hardware decoding is enabled without being forced, so decoding can still fall back
            // to software.
            val media = Media(vlc, uri)
            media.setHWDecoderEnabled(true, false)

            media.addOption(":network-caching=$NETWORK_CACHING_MS")

            // Added only when configureAudioLanguage accepted a two- or three-letter code.
            preferredAudioLanguage?.let { language ->
                media.addOption(":audio-language=$language")
            }

            // Ensure event listener is set
            player.setEventListener(mediaPlayerEventListener)

            // The player keeps its own reference to the media, so this local reference is released
            // at once.
            player.media = media
            media.release()

            // Start playback — surface is already attached
            player.play()
            // The watchdogs are armed only after play() has been called without an exception.
            scheduleStartupWatchdogs(sessionId, url)

        } catch (e: Exception) {
            logError("Error in startMediaPlayback()", e)
            hideFailedPlayback()
            // Built with JSONObject so the error text is escaped inside the payload.
            val errorData = JSONObject()
                .put("error", LogSafety.describeError("Playback error", e))
                .toString()
            notifyFrontend("onError", errorData)
        }
    }

    private fun scheduleStartupWatchdogs(sessionId: Long, url: String) {
        // Cancels any earlier pair first, so at most one soft and one hard watchdog are pending.
        cancelStartupWatchdogs()
        startupSoftTimeoutRunnable = Runnable { runStartupSoftTimeout(sessionId) }
        startupHardTimeoutRunnable = Runnable {
            // Fires only if the same session is still preparing, has no frame and still plays this
            // url; a Playing or first-frame event before 45 s makes it do nothing.
            if (isCurrentSession(sessionId) && isPreparingPlayback && !hasReceivedFirstFrame && currentUrl == url) {
                log("session=$sessionId startup timeout after ${STARTUP_HARD_TIMEOUT_MS}ms - stopping cleanly")
                isPreparingPlayback = false
                hasReceivedFirstFrame = false
                resetPendingPlayback()
                cancelStartupWatchdogs()
                hideLoadingOverlay()
                hideSeekOverlay()
                notifyFrontend(
                    "onError",
                    """{"error": "Stream took too long to start", "sessionId": $sessionId}"""
                )
                // stop() posts runStop, and its guard still lets it run because currentUrl is
                // still set.
                stop()
            }
        }
        startupSoftTimeoutRunnable?.let { mainHandler.postDelayed(it, STARTUP_SOFT_TIMEOUT_MS) }
        startupHardTimeoutRunnable?.let { mainHandler.postDelayed(it, STARTUP_HARD_TIMEOUT_MS) }
    }

    fun runStartupSoftTimeout(sessionId: Long) {
        // Reports slowStart on the buffering event and leaves the player running.
        if (isCurrentSession(sessionId) && isPreparingPlayback && !hasReceivedFirstFrame) {
            log("session=$sessionId still opening after ${STARTUP_SOFT_TIMEOUT_MS}ms; keeping VLC alive")
            notifyFrontend(
                "onBuffering",
                """{"percent": 0, "sessionId": $sessionId, "slowStart": true}"""
            )
        }
    }

    private fun cancelStartupWatchdogs() {
        // Safe to call when none are scheduled; both fields end up null.
        startupSoftTimeoutRunnable?.let(mainHandler::removeCallbacks)
        startupHardTimeoutRunnable?.let(mainHandler::removeCallbacks)
        startupSoftTimeoutRunnable = null
        startupHardTimeoutRunnable = null
    }

    /**
     * Keeps startIssuedSessionId; maybeStartPendingPlayback uses this form after marking the start
     * issued, while resetPendingPlayback also clears that marker.
     */
    private fun clearPendingPlayback() {
        pendingPlayUrl = null
        pendingPlayTitle = null
        pendingPlaySessionId = 0L
    }

    fun showLoadingOverlay() {
        loadingOverlay?.visibility = View.VISIBLE
        // Brought to the front each time, since the seek overlay may have been added above it.
        loadingOverlay?.bringToFront()
    }

    fun showSeekOverlay() {
        // Create seek overlay if it doesn't exist
        if (seekOverlay == null) {
            // Added to the container the first time a seek spinner is needed.
            createSeekOverlay()
        }

        seekOverlay?.visibility = View.VISIBLE

        seekOverlay?.bringToFront()
    }

    fun hideLoadingOverlay() {
        loadingOverlay?.visibility = View.GONE
    }

    fun hideSeekOverlay() {
        seekOverlay?.visibility = View.GONE
    }

    fun updateVideoLayout() {
        // Uses the container size rather than the surface size and skips the call while either
        // dimension is 0.
        val vout = mediaPlayer?.vlcVout ?: return
        val width = videoContainer.width
        val height = videoContainer.height
        if (width > 0 && height > 0) {
            log("Setting VLC window size: ${width}x$height")
            vout.setWindowSize(width, height)
        }
    }

    /**
     * Clears pending playback state and hides the video views after a failed start.
     */
    fun hideFailedPlayback() {
        // Resets the start state before hiding views, so a watchdog or deferred start cannot act
        // on it afterwards.
        isPreparingPlayback = false
        resetPendingPlayback()
        cancelStartupWatchdogs()
        hideLoadingOverlay()
        hideSeekOverlay()

        // The container and keepScreenOn change only when the surface is visible; a surface
        // already hidden leaves them as they are.
        if (surfaceView?.visibility == View.VISIBLE) {
            surfaceView?.visibility = View.GONE
            videoContainer.keepScreenOn = false
            videoContainer.visibility = View.GONE
        }
    }

    /**
     * Hides the video views on the main thread.
     */
    fun hideVideoViews() {
        // Posted, so it can be called from any thread; the container and keepScreenOn are left as
        // they are.
        mainHandler.post {
            surfaceView?.visibility = View.GONE
            loadingOverlay?.visibility = View.GONE
        }
    }

    internal fun cancelPendingRetry() {
        // Only cancels the startup watchdogs.
        cancelStartupWatchdogs()
    }

    fun cleanupOnEnd() {
        // Releases focus and the screen-on flag but leaves the player, the session and currentUrl
        // in place.
        hideLoadingOverlay()
        abandonAudioFocus()
        videoContainer.keepScreenOn = false
        nativeOverlay?.hideNextEpisode()
    }

    private fun resetPendingPlayback() {
        // Also clears startIssuedSessionId, so surfaceCreated no longer reattaches the vout for
        // this session.
        clearPendingPlayback()
        startIssuedSessionId = 0L
    }

    fun maybeStartPendingPlayback(trigger: String) {
        val sessionId = pendingPlaySessionId
        val url = pendingPlayUrl
        val title = pendingPlayTitle
        // A missing url, a missing title or a zero session all mean no start is waiting.
        if (url == null || title == null || sessionId == 0L) {
            log("maybeStartPendingPlayback($trigger) - nothing pending")
            return
        }

        // Requires the same live session and an unfinished start; after a stop or failure the
        // pending data is dropped here.
        if (!isCurrentSession(sessionId) || !isPreparingPlayback) {
            log("maybeStartPendingPlayback($trigger) - stale session=$sessionId current=$playbackSessionId")
            return
        }

        // surfaceCreated and other triggers can both reach this point; only the first issues the
        // start.
        if (startIssuedSessionId == sessionId) {
            log("maybeStartPendingPlayback($trigger) - start already issued for session=$sessionId")
            return
        }

        val hasLayout = videoContainer.width > 0 && videoContainer.height > 0
        val hasSurface = surfaceView?.holder?.surface?.isValid == true

        // Example: a 0x0 container or an invalid surface leaves the start pending, and the next
        // trigger checks again.
        if (!hasLayout || !hasSurface) {
            log("maybeStartPendingPlayback($trigger) - waiting dimensions=${videoContainer.width}x${videoContainer.height} surfaceReady=$hasSurface session=$sessionId")
            return
        }

        // Marked before beginPlayback, so a trigger fired during the start cannot issue it again.
        startIssuedSessionId = sessionId
        clearPendingPlayback()
        log("maybeStartPendingPlayback($trigger) - starting session=$sessionId")
        beginPlayback(url, title, sessionId)
    }

    internal fun ensureAudioOutputModeApplied() {
        // Returns when the modes already match or no engine exists; the requested mode stays
        // recorded.
        if (appliedAudioOutputMode == audioOutputMode || libVLC == null) return
        if (!isPlaybackIdle()) {
            log("Audio output mode change pending until idle: requested=$audioOutputMode applied=$appliedAudioOutputMode")
            return
        }
        log("Recreating VLC for audioOutputMode=$audioOutputMode")
        // Rebuilding removes and recreates the views, and isInitialized then reflects whether the
        // new engine and player exist.
        createVLCAndViews()
        isInitialized = libVLC != null && mediaPlayer != null
    }

    internal fun ensureSurfaceInContainer() {
        val sv = surfaceView ?: return
        // Moves the surface back into the container when another parent holds it.
        if (sv.parent !== videoContainer) {
            (sv.parent as? ViewGroup)?.removeView(sv)
            videoContainer.addView(sv)
        }
        loadingOverlay?.let { overlay ->
            if (overlay.parent !== videoContainer) {
                (overlay.parent as? ViewGroup)?.removeView(overlay)
                videoContainer.addView(overlay)
            }
        }
        // The surface is raised first and the overlay after it, so the overlay stays on top.
        sv.visibility = View.VISIBLE
        sv.bringToFront()
        loadingOverlay?.bringToFront()
    }

    /**
     * Any one of these set counts as not idle, for example a pending url before the surface is
     * ready.
     */
    private fun isPlaybackIdle(): Boolean =
        currentUrl == null &&
            !isPreparingPlayback &&
            !hasReceivedFirstFrame &&
            pendingPlayUrl == null &&
            !isStopping

    private fun runWhenNotStopping(timeoutMs: Long = 8_000, action: () -> Unit) {
        // With no stop running, the action runs at once on the calling thread, which here is the
        // main thread.
        if (!isStopping) {
            action()
            return
        }

        val startedAt = System.currentTimeMillis()
        val runnable = object : Runnable {
            override fun run() {
                if (!isStopping) {
                    action()
                    return
                }

                // Polls every 50 ms; after 8000 ms, about 160 polls, it gives up.
                if (System.currentTimeMillis() - startedAt > timeoutMs) {
                    // On time-out the action is dropped and the page receives an error with no
                    // sessionId.
                    log("WARNING: stop() teardown still in flight after ${timeoutMs}ms - refusing to start new playback")
                    notifyFrontend("onError", """{"error": "Player is still releasing the previous stream"}""")
                } else {
                    mainHandler.postDelayed(this, 50)
                }
            }
        }
        mainHandler.postDelayed(runnable, 50)
    }

    fun runStop() {
        // Skips when a stop is running or nothing is playing, preparing or showing a frame, so
        // repeated stop calls do nothing.
        if (isStopping || (currentUrl == null && !isPreparingPlayback && !hasReceivedFirstFrame)) {
            log("stop() - already stopped or stopping, skipping")
            return
        }

        // The old id is kept for the onStopped payload before the bump makes it stale.
        val stopSessionId = playbackSessionId
        isStopping = true

        // After the bump, queued events, watchdogs and subtitle callbacks of the stopped stream
        // are ignored.
        nextPlaybackSession("stop invalidates session=$stopSessionId")

        currentUrl = null
        isPreparingPlayback = false
        hasReceivedFirstFrame = false
        suppressNextStoppedEvent = false
        resetPendingPlayback()
        subtitleRequestSessionId = 0L
        pendingSubtitleLanguage = null
        pendingSubtitleFilename = null

        cancelPendingRetry()
        stopProgressUpdates()
        nativeOverlay?.hideNextEpisode()

        surfaceView?.visibility = View.INVISIBLE
        hideLoadingOverlay()
        hideSeekOverlay()
        videoContainer.visibility = View.GONE

        abandonAudioFocus()
        videoContainer.keepScreenOn = false

        // Sent before the background teardown starts, with the id of the session that was stopped.
        notifyFrontend("onStopped", """{"sessionId": $stopSessionId}""")

        val playerToStop = mediaPlayer
        // Each step has its own try block, so one failing step does not skip the others; the
        // player reference stays valid for later playback.
        stopExecutor.execute {
            try {
                playerToStop?.media?.release()
            } catch (_: Exception) {
            }

            try {
                playerToStop?.stop()
            } catch (_: Exception) {
            }

            try {
                playerToStop?.vlcVout?.let { vout ->
                    if (vout.areViewsAttached()) {
                        try { vout.removeCallback(this) } catch (_: Exception) {}
                        vout.detachViews()
                    }
                }
            } catch (e: Exception) {
                logError("Error detaching vout in stop()", e)
            }

            log("stop() background teardown complete for session=$stopSessionId")
            // isStopping is cleared on mainHandler so queued play() calls only
            // proceed once the teardown above has finished.
            mainHandler.post { isStopping = false }
        }
    }

    // ═══════════════════════════════════════
    // Frontend Events
    // ═══════════════════════════════════════

    fun notifyFrontend(event: String, data: String) {
        mainHandler.post {
            // evaluateJavascript runs on the main thread here, so event handlers and
            // JavaScript-thread callers can all use this method; data must already be JSON text.
            webView.evaluateJavascript(BridgeEvents.buildDispatchScript("vlcplayer", event, data), null)
        }
    }

    /**
     * Plain getter and setter pairs for the two callbacks, usable from Java.
     */
    fun getOnPlaybackActivityChanged(): ((Boolean) -> Unit)? = onPlaybackActivityChanged
    fun setOnPlaybackActivityChanged(cb: ((Boolean) -> Unit)?) { onPlaybackActivityChanged = cb }

    fun getOnPlayStarted(): (() -> Unit)? = onPlayStarted
    fun setOnPlayStarted(cb: (() -> Unit)?) { onPlayStarted = cb }
}

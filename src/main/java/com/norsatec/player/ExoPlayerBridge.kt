/*
 * Connects a WebView page to Media3 ExoPlayer playback in native views stacked in videoContainer.
 * JavaScript calls arrive on the bridge thread, are posted to the main thread, and drive one
 * primary player (slot 0) plus up to three secondary players that share a grid. Player listener
 * callbacks go back to the page as named events through notifyFrontend. Focus, audio ownership and
 * layout are all recomputed from the set of slots that currently have a URL. Slot 0's views sit
 * directly in videoContainer until ensureMultiviewRoot moves them into a grid cell, and live
 * attempts tag primary events with an attempt id so callbacks from a replaced attempt are dropped.
 */
package com.norsatec.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import kotlin.math.abs
import kotlin.math.hypot

@UnstableApi
class ExoPlayerBridge(
    private val context: Context,
    private val webView: WebView,
    private val videoContainer: FrameLayout,
    initialTheme: NativeTheme = NativeTheme.refinedNavyTheme
) {
    /**
     * Wraps the palette so views built later can register theme.bind callbacks on it. setTheme
     * swaps the palette through applyTheme, and updateBorder reads the current palette through
     * theme.theme every time it builds a border.
     */
    private val theme = NativeThemeBindings(initialTheme)
    /**
     * Slot 0's player. It is null until createPlayerAndViews runs and null again after release,
     * which is why almost every use goes through the safe-call operator.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * The primary player's selector, kept so applyQualityProfile can change its size and bitrate
     * caps on each startPlayback. Each secondary slot keeps its own selector in
     * MultiViewSlot.trackSelector.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * The listener currently attached to player, kept so it can be removed before startPlayback or
     * createPlayerAndViews attaches a replacement.
     */
    private var playerListener: Player.Listener? = null
    /**
     * The attempt id that the listener in playerListener captured. startPlayback compares it with
     * the incoming attempt id to decide whether the listener has to be replaced.
     */
    private var listenerAttemptId: String = ""
    /**
     * Main-thread handler that carries JavaScript calls, badge timers and progress ticks to the
     * players and views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, built by newPickerParserThread, parses picker JSON so large lists
     * never block the bridge or main thread. Because tasks run one at a time in submission order,
     * their results are posted to the overlay in that same order.
     */
    private val pickerParserExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        newPickerParserThread(runnable)
    }
    /**
     * Upper bound on slot indices. Valid slots are 0 until maxSlotCount, so with
     * MAX_ACTIVE_STREAMS at 4 the indices run from 0 to 3.
     */
    private val maxSlotCount: Int = MAX_ACTIVE_STREAMS
    /**
     * Grid root, created lazily by ensureMultiviewRoot when a second slot is needed. While it is
     * null, slot 0's views sit directly in videoContainer.
     */
    private var multiviewRoot: FrameLayout? = null
    /**
     * The slot 0 cell inside multiviewRoot that receives the primary's views. slotZeroBorder and
     * slotZeroDebugBadge are stacked above those views in the same cell.
     */
    private var slotZeroContainer: FrameLayout? = null
    private var slotZeroBorder: View? = null
    private var slotZeroDebugBadge: TextView? = null
    /**
     * Pending auto-hide for slot 0's badge, kept so a newer badge or clearSlotDebugBadge can
     * cancel it before it hides fresher text.
     */
    private var slotZeroBadgeHideRunnable: Runnable? = null
    /**
     * Secondary slots keyed by slot index, which is 1 to 3 in practice because slot 0 requests go
     * to the primary player. An entry can remain with currentUrl null after a slot error, and it
     * then does not count as active.
     */
    private val secondarySlots = mutableMapOf<Int, MultiViewSlot>()
    /**
     * Display order of slots. getActiveSlotIndices keeps active slots in this order, so the first
     * active entry becomes the left or featured cell in layoutParamsFor. The list starts as [0].
     */
    private val slotOrder = mutableListOf(0)
    /**
     * The slot that pause, resume and the position, duration and playing getters act on, and whose
     * title the overlay shows.
     */
    private var focusedSlotIndex: Int = 0
    /**
     * The slot whose player gets volume 1; applyAudioOwnership mutes every other player.
     */
    private var audibleSlotIndex: Int = 0

    private var audioManager: AudioManager? = null

    @JvmField var nativeOverlay: NativeOverlay? = null

    /**
     * Invoked on the main thread each time a primary or slot playback is started.
     */
    var onPlayStarted: (() -> Unit)? = null
    /**
     * Receives true while any player, primary or secondary, is playing, and false otherwise; see
     * notifyPlaybackActivityChanged.
     */
    var onPlaybackActivityChanged: ((Boolean) -> Unit)? = null

    // Initialization guards
    private var isInitialized = false
    /**
     * Guards stop() against a second run while one is already in progress. It is set and cleared
     * within a single main-thread post.
     */
    private var isStopping = false
    private var loadingOverlay: NativeLoadingView? = null
    /**
     * Records whether the primary has rendered a frame since its last start. On buffering it
     * chooses between the loading overlay (no frame yet) and the seek overlay (a frame was shown).
     */
    private var hasReceivedFirstFrame = false
    /**
     * True from startPlayback until the primary listener reports READY, ENDED or IDLE, or an error
     * clears it. Together with currentUrl, it is used to drop duplicate play calls for the same
     * URL.
     */
    private var isPreparingPlayback = false
    /**
     * Overlay shown when the primary rebuffers after its first frame. It is created on first use
     * by showSeekOverlay.
     */
    private var seekOverlay: FrameLayout? = null
    
    /**
     * Non-null exactly while slot 0 counts as active for layout, audio and playlist ownership. It
     * is cleared on stop, on slot removal and when the primary fails.
     */
    private var currentUrl: String? = null
    private var currentStreamTitle: String = ""
    /**
     * The playlist that slot 0 is playing. findPlaylistOwnerSlot matches it so that a channel
     * picked from the same playlist is routed back to slot 0.
     */
    private var currentPlaylistId: String = ""
    /**
     * Compared with an incoming stream id in playInSlotWithProfile, so picking the channel already
     * playing on slot 0 is ignored.
     */
    private var currentStreamId: Int = 0
    /**
     * The profile id actually applied to slot 0, after any multiview override. It is shown in slot
     * 0's badge and sent with onPlaybackStarted.
     */
    private var currentQualityProfile: String = "auto"
    /**
     * Empty for ordinary playback and non-empty for a live attempt. A live attempt's primary
     * events carry this id, and its stale callbacks are dropped by isCurrentAttempt.
     */
    private var currentAttemptId: String = ""
    
    // Error handling state
    private var consecutiveErrors = 0
    /**
     * The number of consecutive primary errors that makes the listener rebuild the player. It
     * applies to ordinary playback only, never to live attempts.
     */
    private val MAX_CONSECUTIVE_ERRORS = 3
    /**
     * Checked by the progress runnable on every tick, so stopProgressUpdates halts the loop even
     * when a tick is already queued.
     */
    private var isProgressUpdating = false
    private var progressUpdateRunnable: Runnable? = null
    
    // Debrid error types
    data class DebridError(
        val type: String,
        val httpCode: Int?,
        val userMessage: String
    )
    
    /**
     * One HTTP source factory shared by every HLS, DASH and progressive source the class builds,
     * for the primary and slots alike. It allows 15 s to connect and 30 s per read, and it follows
     * redirects that switch between HTTP and HTTPS.
     */
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory().apply {
        setUserAgent("NORSATEC/1.0 ExoPlayer")
        setConnectTimeoutMs(15000)
        setReadTimeoutMs(30000)
        setAllowCrossProtocolRedirects(true)
    }
    
    /**
     * One renderers factory shared by the primary and every slot player. With
     * EXTENSION_RENDERER_MODE_ON, Media3 places extension renderers after the built-in ones of the
     * same type. Decoder fallback lets a player try the next decoder when the first one fails to
     * initialize, and AudioTrack playback params let speed changes go through the platform
     * AudioTrack.
     */
    private val renderersFactory = DefaultRenderersFactory(context).apply {
        // Use extension renderers when available and keep MediaCodec fallback as a safety net.
        setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        setEnableDecoderFallback(true)
        setEnableAudioTrackPlaybackParams(true)
    }

    /**
     * Maps a profile name to its size and bitrate caps, ignoring case and surrounding spaces; null
     * or any unknown name falls back to auto. For example, " Balanced-720P" gives 1280x720 at
     * 5,000,000 bps, while "hd" gives the auto profile at 1920x1080 and
     * PER_STREAM_MAX_VIDEO_BITRATE_BPS.
     */
    private fun resolveQualityProfile(profile: String?): QualityProfile {
        return when (profile?.trim()?.lowercase()) {
            "data-saver-480p" -> QualityProfile("data-saver-480p", 854, 480, 2_500_000)
            "balanced-720p" -> QualityProfile("balanced-720p", 1280, 720, 5_000_000)
            "stable-1080p" -> QualityProfile("stable-1080p", 1920, 1080, 8_000_000)
            else -> QualityProfile("auto", 1920, 1080, PER_STREAM_MAX_VIDEO_BITRATE_BPS)
        }
    }

    /**
     * Caps a selector to the requested profile and returns the profile id actually used, which
     * callers store as the slot's qualityProfile. Only "auto" is overridden: it becomes
     * balanced-720p when the target is a secondary slot or when any secondary slot entry exists.
     * For example, starting slot 2 with auto while slot 0 plays caps slot 2 at 1280x720 and 5
     * Mbps. Slot 0's caps are only recalculated on its next startPlayback.
     */
    private fun applyQualityProfile(
        selector: DefaultTrackSelector?,
        requestedProfile: String?,
        slotIndex: Int,
        playlistId: String?,
        streamId: Int
    ): String {
        val normalizedProfile = requestedProfile?.trim()?.lowercase()
        val multiviewOverride = normalizedProfile == "auto" && (slotIndex != 0 || secondarySlots.isNotEmpty())
        val effectiveProfile = if (multiviewOverride) {
            // Multiview caps automatic quality at 720p.
            "balanced-720p"
        } else {
            normalizedProfile
        }
        val profile = resolveQualityProfile(effectiveProfile)
        // With no selector, the id is still resolved and returned, so the caller records the
        // intended profile even though nothing was capped.
        if (selector == null) {
            logDebug("Quality profile skipped: slot=$slotIndex profile=${profile.id} selector=null")
            return profile.id
        }

        // Only the size, bitrate and forced-highest settings are rebuilt. Parameters set at
        // creation, such as tunneling off and the English audio preference, carry over through
        // buildUponParameters.
        selector.setParameters(
            selector.buildUponParameters()
                .setMaxVideoSize(profile.maxWidth, profile.maxHeight)
                .setMaxVideoBitrate(profile.maxBitrateBps)
                .setForceHighestSupportedBitrate(false)
                .build()
        )
        if (multiviewOverride) {
            logDebug("Quality profile override: slot=$slotIndex requested=auto effective=balanced-720p (multiview active)")
        }
        logDebug(
            "Quality profile applied: slot=$slotIndex " +
                "playlist=$playlistId stream=$streamId profile=${profile.id} " +
                "max=${profile.maxWidth}x${profile.maxHeight} bitrate=${profile.maxBitrateBps}"
        )
        return profile.id
    }

    // Notify frontend
    fun notifyFrontend(event: String, data: String) {
        // Posting keeps evaluateJavascript on the main thread whichever thread calls this method.
        // The script text comes from BridgeEvents.buildDispatchScript, given the "exoplayer"
        // source, the event name and the data string.
        mainHandler.post {
            webView.evaluateJavascript(BridgeEvents.buildDispatchScript("exoplayer", event, data), null)
        }
    }

    // Show/hide loading overlay
    fun showLoadingOverlay() {
        // bringToFront moves the overlay to the top of its parent's drawing order, so it covers
        // the video even after other children were added later.
        mainHandler.post {
            logDebug("showLoadingOverlay() - overlay exists: ${loadingOverlay != null}")
            loadingOverlay?.apply {
                visibility = View.VISIBLE
                bringToFront()
            }
        }
    }
    
    /**
     * Uses GONE so the overlay takes no layout space. Like the show call, it only affects an
     * overlay that already exists.
     */
    fun hideLoadingOverlay() {
        mainHandler.post {
            logDebug("hideLoadingOverlay()")
            loadingOverlay?.visibility = View.GONE
        }
    }
    
    
    /**
     * The overlay is created on first use inside the post, so the view is built on the main
     * thread; later calls reuse it.
     */
    fun showSeekOverlay() {
        mainHandler.post {
            if (seekOverlay == null) {
                createSeekOverlay()
            }
            seekOverlay?.apply {
                visibility = View.VISIBLE
                bringToFront()
            }
        }
    }
    
    fun hideSeekOverlay() {
        mainHandler.post {
            seekOverlay?.visibility = View.GONE
        }
    }

    /**
     * Hides both the single-player view and the grid root, and leaves the players and their media
     * untouched.
     */
    fun hideVideoViews() {
        mainHandler.post {
            playerView?.visibility = View.GONE
            multiviewRoot?.visibility = View.GONE
        }
    }
    
    /**
     * Builds the rebuffer overlay with the same constructor flag as each slot's buffering overlay
     * and adds it, hidden, to videoContainer. If the grid root already exists, the overlay lands
     * beside the root rather than inside slot 0's cell.
     */
    private fun createSeekOverlay() {
        val container = NativeLoadingView(
            context,
            theme,
            true
        ).apply {
            visibility = View.GONE
        }
        seekOverlay = container
        videoContainer.addView(container)
    }
    
    /**
     * Builds, or rebuilds from scratch, the primary player, its PlayerView and loading overlay,
     * and then attaches the listener. When a player already exists, it first detaches and releases
     * it, releases every secondary slot and empties videoContainer, so any grid and overlays are
     * discarded and recreated on demand. It is called from initialize, from startPlayback when
     * uninitialized, and from the error listener after repeated failures.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createPlayerAndViews() {
        logDebug("=== CREATE PLAYER AND VIEWS ===")
        logDebug("videoContainer instance: ${System.identityHashCode(videoContainer)}")
        logDebug("videoContainer.parent: ${videoContainer.parent}")
        logDebug("videoContainer.parent class: ${videoContainer.parent?.javaClass?.name}")
        logDebug("videoContainer.isAttachedToWindow: ${videoContainer.isAttachedToWindow}")
        logDebug("videoContainer dimensions: ${videoContainer.width}x${videoContainer.height}")
        logDebug("videoContainer visibility: ${videoContainer.visibility}")
        
        // Clean up existing instances first
        if (player != null) {
            logDebug("createPlayerAndViews() - cleaning up existing player")
            // The view is detached before release so PlayerView does not keep a released player.
            // The listener is removed first so no further callbacks from the old player reach it.
            playerView?.player = null
            playerListener?.let { player?.removeListener(it) }
            playerListener = null
            stopSecondarySlots()
            player?.release()
            player = null
            playerView = null
            loadingOverlay = null
            seekOverlay = null
            trackSelector = null
            multiviewRoot = null
            slotZeroContainer = null
            slotZeroBorder = null
            focusedSlotIndex = 0
            audibleSlotIndex = 0
            // Removing all children also drops the grid root, the seek overlay and any slot
            // containers still attached, matching the fields cleared above.
            videoContainer.removeAllViews()
        }
        
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        
        // These defaults match the auto profile: at most 1920x1080 and
        // PER_STREAM_MAX_VIDEO_BITRATE_BPS, adaptive switching across video and audio formats,
        // tunneling off, and English audio preferred. applyQualityProfile narrows the caps on each
        // start.
        trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory()).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(1920, 1080)
                    .setMaxVideoBitrate(PER_STREAM_MAX_VIDEO_BITRATE_BPS)
                    .setForceHighestSupportedBitrate(false) // Allow ABR to adapt based on bandwidth
                    .setTunnelingEnabled(false)
                    // Enable audio adaptiveness for format/channel switching
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedChannelCountAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setAllowAudioMixedSampleRateAdaptiveness(true)
                    .setAllowAudioMixedDecoderSupportAdaptiveness(true)
                    .setPreferredAudioLanguage("en") // Prefer English audio
                    .build()
            )
        }
        
        logDebug("Track selector configured: tunneling=false, audio adaptiveness=true")
        
        // The primary uses the shared renderers factory but gets its own load control. Seek
        // increments are 10 s back and 30 s forward for seekBack and seekForward.
        player = ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector!!)
            .setLoadControl(createLoadControl())
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(30000)
            .build()
            .apply {
                // WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake during playback. The primary
                // passes true for audio focus handling, so the player requests focus and reacts to
                // focus loss itself. Secondary slots pass false and start muted.
                setWakeMode(C.WAKE_MODE_NETWORK)
                setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)

                // Set audio attributes for proper audio stream handling
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true // handle audio focus
                )
                // Ensure audio is not muted
                volume = 1f
            }

        // The view fills its parent and shows neither a controller nor a buffering spinner,
        // because the native loading and seek overlays cover those states.
        // setKeepContentOnPlayerReset(false) clears the last frame when the player is reset.
        playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            setKeepContentOnPlayerReset(false)
            player = this@ExoPlayerBridge.player
            // Not focusable, so key and D-pad focus never lands on the video view.
            isFocusable = false
            isFocusableInTouchMode = false
        }
        
        logDebug("=== PLAYERVIEW CREATION DEBUG ===")
        logDebug("PlayerView created: $playerView")
        logDebug("PlayerView.player: ${playerView?.player}")
        logDebug("PlayerView.videoSurfaceView: ${playerView?.videoSurfaceView}")
        logDebug("PlayerView.videoSurfaceView class: ${playerView?.videoSurfaceView?.javaClass?.simpleName}")
        logDebug("PlayerView created and attached to player")
        
        // The overlay must exist before the addView calls below.
        createLoadingOverlay()
        
        // Add player view and overlay to container
        videoContainer.addView(playerView)
        // Added after playerView so it draws over the video. It starts hidden, and startPlayback
        // shows it.
        videoContainer.addView(loadingOverlay)
        loadingOverlay?.visibility = View.GONE
        
        // A new player has rendered nothing yet, so its first buffering shows the loading overlay
        // rather than the seek overlay.
        hasReceivedFirstFrame = false
        // The listener captures currentAttemptId at this moment, so a rebuild started by
        // startPlayback during a live attempt keeps tagging events with that attempt.
        attachPlayerListener()
    }

    /**
     * Builds a new control for a single player on each call. Playback keeps at least 3.5 s and at
     * most 12 s buffered, starts once 1 s is loaded, and resumes after a rebuffer once 2 s is
     * loaded. Prioritizing time means the duration targets win over the byte budget. 5 s behind
     * the playhead is kept for quick back seeks, retained from the previous keyframe.
     */
    private fun createLoadControl(): DefaultLoadControl {
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                3500,
                12000,
                1000,
                2000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(
                5000,
                true
            )
            .build()
    }
    
    /**
     * Stores the overlay for the primary. createLoadingOverlayView on its own also builds each
     * slot's overlay, which MultiViewSlot keeps instead.
     */
    private fun createLoadingOverlay() {
        loadingOverlay = createLoadingOverlayView()
    }

    /**
     * Primary and slot loading overlays pass the false flag; the seek overlay and slot buffering
     * overlays pass true.
     */
    private fun createLoadingOverlayView(): NativeLoadingView {
        return NativeLoadingView(
            context,
            theme,
            false
        )
    }

    /**
     * A small top-end badge that showSlotDebugBadge fills with the slot number, resolution and
     * profile; it starts hidden and cannot take focus. Text, fill and stroke colors are set
     * through theme.bind callbacks that receive the palette rather than being fixed values. On a
     * density of 2.0, the 10 dp margins come to 20 px.
     */
    private fun createSlotDebugBadge(): TextView {
        return TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END
            ).apply {
                topMargin = dpToPx(10)
                marginEnd = dpToPx(10)
            }
            setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
            textSize = 11f
            theme.bind(this, "text") { view, nextTheme -> view.setTextColor(nextTheme.mutedColor) }
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(8).toFloat()
                theme.bind(this, "color") { drawable, nextTheme -> drawable.setColor(nextTheme.surfaceColor) }
                theme.bind(this, "stroke") { drawable, nextTheme -> drawable.setStroke(dpToPx(1), nextTheme.focusColor) }
            }
            isVisible = false
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

    /**
     * A full-cell view whose transparent 2 dp stroke is later replaced by updateBorder. It is
     * added as a top child so the stroke draws over the video.
     */
    private fun createFocusBorder(): View {
        return View(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            isFocusable = false
            isFocusableInTouchMode = false
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(dpToPx(2), Color.TRANSPARENT)
            }
        }
    }

    /**
     * Uses the same defaults as the primary's selector in createPlayerAndViews, so every slot
     * starts capped at 1080p and PER_STREAM_MAX_VIDEO_BITRATE_BPS until applyQualityProfile
     * narrows it further.
     */
    private fun createTrackSelectorForSlot(): DefaultTrackSelector {
        return DefaultTrackSelector(context, AdaptiveTrackSelection.Factory()).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(1920, 1080)
                    .setMaxVideoBitrate(PER_STREAM_MAX_VIDEO_BITRATE_BPS)
                    .setForceHighestSupportedBitrate(false)
                    .setTunnelingEnabled(false)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedChannelCountAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setAllowAudioMixedSampleRateAdaptiveness(true)
                    .setAllowAudioMixedDecoderSupportAdaptiveness(true)
                    .setPreferredAudioLanguage("en")
                    .build()
            )
        }
    }

    /**
     * Returns the existing slot for an index if there is one. Otherwise it builds a muted player
     * with its own selector and load control, plus a black cell holding video, loading, buffering,
     * border and badge layers. It then attaches a listener whose events carry slotIndex and
     * registers the slot in secondarySlots, slotOrder and the grid root.
     */
    private fun createSecondarySlot(slotIndex: Int): MultiViewSlot {
        // Reuse keeps one player per index: a second play on the same slot swaps media on the
        // existing player instead of building another one.
        secondarySlots[slotIndex]?.let { return it }
        // The root must exist before the container is added to it at the end of this method.
        ensureMultiviewRoot()
        val slotSelector = createTrackSelectorForSlot()
        val slotPlayer = ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(slotSelector)
            .setLoadControl(createLoadControl())
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(30000)
            .build()
            .apply {
                setWakeMode(C.WAKE_MODE_NETWORK)
                setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                // Secondary slots do not take audio focus and start muted
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    false
                )
                // Volume 0 keeps a new slot silent until applyAudioOwnership hands it the audio.
                // Because audio focus handling is off, the slot never takes focus away from the
                // primary.
                volume = 0f
            }
        // The black background fills the cell while the player view is still invisible or
        // letterboxed.
        val container = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            isFocusable = false
            isFocusableInTouchMode = false
        }
        val slotPlayerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            setKeepContentOnPlayerReset(false)
            // Stays invisible until READY or the first rendered frame, while the loading overlay
            // covers the cell.
            visibility = View.INVISIBLE
            player = slotPlayer
            isFocusable = false
            isFocusableInTouchMode = false
        }
        val slotLoadingOverlay = createLoadingOverlayView()
        val slotBufferingOverlay = NativeLoadingView(
            context,
            theme,
            true
        ).apply {
            visibility = View.GONE
        }
        val border = createFocusBorder()
        val debugBadge = createSlotDebugBadge()
        // Child order sets drawing order: video at the bottom, then the two overlays, then the
        // focus border and badge on top.
        container.addView(slotPlayerView)
        container.addView(slotLoadingOverlay)
        container.addView(slotBufferingOverlay)
        container.addView(border)
        container.addView(debugBadge)
        val slot = MultiViewSlot(
            slotIndex,
            container,
            slotPlayerView,
            slotLoadingOverlay,
            slotBufferingOverlay,
            border,
            debugBadge,
            slotSelector,
            slotPlayer
        )
        // The slot player is built on the main thread, so its listener runs there and can change
        // views directly. Every event names the slot in its JSON.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                notifyPlaybackActivityChanged()
            }

            // Slot overlays follow the same rules as the primary's: the loading overlay covers a
            // slot until its first frame, and later rebuffers use the buffering overlay instead.
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_IDLE -> {
                        slot.isPreparing = false
                        slot.loadingOverlay.visibility = View.GONE
                        slot.bufferingOverlay.visibility = View.GONE
                        notifyFrontend("onIdle", "{\"slotIndex\": $slotIndex}")
                    }
                    Player.STATE_BUFFERING -> {
                        if (!slot.hasReceivedFirstFrame) {
                            slot.loadingOverlay.visibility = View.VISIBLE
                        } else {
                            slot.bufferingOverlay.visibility = View.VISIBLE
                        }
                        notifyFrontend("onBuffering", "{\"slotIndex\": $slotIndex}")
                    }
                    // READY reveals the view but leaves the loading overlay up until a frame has
                    // actually rendered; onRenderedFirstFrame then takes it down.
                    Player.STATE_READY -> {
                        slot.isPreparing = false
                        slot.playerView.visibility = View.VISIBLE
                        if (slot.hasReceivedFirstFrame) {
                            slot.loadingOverlay.visibility = View.GONE
                        }
                        slot.bufferingOverlay.visibility = View.GONE
                        notifyFrontend("onReady", "{\"slotIndex\": $slotIndex}")
                    }
                    Player.STATE_ENDED -> {
                        slot.isPreparing = false
                        slot.loadingOverlay.visibility = View.GONE
                        slot.bufferingOverlay.visibility = View.GONE
                        notifyFrontend("onEnded", "{\"slotIndex\": $slotIndex}")
                    }
                }
            }

            // A failed slot drops out of the active set because currentUrl is cleared. The grid is
            // laid out again without it, and audio and focus move to another active slot if the
            // failed one held them. Its player and views are kept and reused by a later play on
            // the same index.
            override fun onPlayerError(error: PlaybackException) {
                logError("Slot $slotIndex player error: code=${error.errorCode}", error)
                slot.isPreparing = false
                slot.currentUrl = null
                slot.loadingOverlay.visibility = View.GONE
                slot.bufferingOverlay.visibility = View.GONE
                val errorJson = JSONObject()
                    .put("slotIndex", slotIndex)
                    .put("code", error.errorCode)
                    .put("error", "Playback error")
                notifyFrontend("onError", errorJson.toString())
                updateMultiviewLayout()
                normalizeAudioState()
                notifyMultiviewState()
            }

            override fun onRenderedFirstFrame() {
                slot.hasReceivedFirstFrame = true
                slot.playerView.visibility = View.VISIBLE
                slot.loadingOverlay.visibility = View.GONE
                slot.bufferingOverlay.visibility = View.GONE
                notifyFrontend("onFirstFrame", "{\"slotIndex\": $slotIndex}")
            }

            // Runs on every track change and returns early while the player has no selected video
            // format, for example with audio-only tracks or before selection.
            override fun onTracksChanged(tracks: Tracks) {
                val videoFormat = slot.player.videoFormat ?: return
                showSlotDebugBadge(
                    slotIndex = slotIndex,
                    text = "S$slotIndex ${videoFormat.width}x${videoFormat.height} ${slot.qualityProfile}"
                )
                val videoJson = JSONObject()
                    .put("mime", videoFormat.sampleMimeType ?: JSONObject.NULL)
                    .put("width", videoFormat.width)
                    .put("height", videoFormat.height)
                    .put("codecs", videoFormat.codecs ?: "unknown")
                    .put("frameRate", BridgeEvents.toJsonValue(videoFormat.frameRate))
                val formatJson = JSONObject()
                    .put("slotIndex", slotIndex)
                    .put("qualityProfile", slot.qualityProfile)
                    .put("video", videoJson)
                notifyFrontend("onSlotFormatInfo", formatJson.toString())
            }

            // Also fires when adaptive switching changes resolution, so the badge shows the size
            // currently rendered, for example "S2 1280x720 balanced-720p".
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                logDebug("Slot $slotIndex video size: ${videoSize.width}x${videoSize.height} profile=${slot.qualityProfile}")
                showSlotDebugBadge(
                    slotIndex = slotIndex,
                    text = "S$slotIndex ${videoSize.width}x${videoSize.height} ${slot.qualityProfile}"
                )
                val sizeJson = JSONObject()
                    .put("slotIndex", slotIndex)
                    .put("width", videoSize.width)
                    .put("height", videoSize.height)
                    .put("qualityProfile", slot.qualityProfile)
                notifyFrontend("onSlotVideoSize", sizeJson.toString())
            }
        }
        // The listener is kept on the slot so stopSecondarySlots and removeSlot can detach it
        // before release.
        slot.listener = listener
        slotPlayer.addListener(listener)
        secondarySlots[slotIndex] = slot
        // A slot index joins slotOrder only once, at the end, so new slots appear after existing
        // ones in the grid.
        if (!slotOrder.contains(slotIndex)) {
            slotOrder.add(slotIndex)
        }
        // Added with default layout params; updateMultiviewLayout gives the container its cell
        // once the slot has a URL.
        multiviewRoot?.addView(container)
        return slot
    }

    /**
     * Turns the single-player layout into a grid, once. Every current child of videoContainer
     * (player view, loading overlay, and seek overlay if created) moves into a new slot 0 cell
     * that gains a border and badge. That cell goes into a new black root, which becomes
     * videoContainer's only child. Later calls return immediately.
     */
    private fun ensureMultiviewRoot() {
        if (multiviewRoot != null) return
        val root = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }
        val slotZero = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            isFocusable = false
            isFocusableInTouchMode = false
        }
        val border = createFocusBorder()
        val badge = createSlotDebugBadge()

        // Move the primary player's views into the slot 0 container
        val existingChildren = ArrayList<View>()
        // Children are removed from index 0 repeatedly because each removal shifts the rest down.
        // Collecting them first lets them be re-added in their original order, which keeps the
        // loading overlay above the video.
        while (videoContainer.childCount > 0) {
            val child = videoContainer.getChildAt(0)
            videoContainer.removeViewAt(0)
            existingChildren.add(child)
        }
        for (child in existingChildren) {
            (child.parent as? ViewGroup)?.removeView(child)
            slotZero.addView(child)
        }
        // Added after the moved views so the focus stroke and badge draw above the video and
        // overlays.
        slotZero.addView(border)
        slotZero.addView(badge)
        root.addView(slotZero)
        videoContainer.addView(root)
        multiviewRoot = root
        slotZeroContainer = slotZero
        slotZeroBorder = border
        slotZeroDebugBadge = badge
        // Slot 0 stays in slotOrder even while idle, so it returns to its earlier place when it
        // plays again.
        if (!slotOrder.contains(0)) {
            slotOrder.add(0)
        }
        // Lays out right away, so slot 0 takes its grid cell before the new secondary slot is
        // added.
        updateMultiviewLayout()
    }

    /**
     * Re-adds videoContainer to the activity's content view if something detached it. It does
     * nothing when the context is not an Activity or the container still has a parent.
     */
    private fun ensureVideoContainerAttached() {
        val activity = context as? Activity
        val rootView = activity?.window?.decorView?.findViewById<FrameLayout>(android.R.id.content)
        if (videoContainer.parent == null && rootView != null) {
            logDebug("videoContainer was DETACHED - re-attaching to rootView")
            rootView.addView(videoContainer)
        }
    }

    /**
     * Finds the active slot already showing a playlist: slot 0 is checked first, then secondary
     * slots that have a URL. Blank ids never match, so picks without a playlist always use the
     * requested slot.
     */
    private fun findPlaylistOwnerSlot(playlistId: String): Int? {
        if (playlistId.isBlank()) return null
        if (currentUrl != null && currentPlaylistId == playlistId) return 0
        return secondarySlots.values
            .firstOrNull { it.currentUrl != null && it.playlistId == playlistId }
            ?.index
    }

    /**
     * Title of the focused slot for the overlay; an unknown secondary index gives an empty string.
     */
    private fun focusedSlotTitle(): String {
        if (focusedSlotIndex == 0) return currentStreamTitle
        return secondarySlots[focusedSlotIndex]?.title ?: ""
    }

    /**
     * A slot is active when it has a URL: slot 0 when currentUrl is set, and a secondary slot when
     * its own currentUrl is set. Order comes from slotOrder, and any active slot missing from it
     * is appended. For example, slotOrder [0, 2, 1] with all three active gives [0, 2, 1]; with
     * slot 0 idle it gives [2, 1].
     */
    private fun getActiveSlotIndices(): List<Int> {
        val active = mutableListOf<Int>()
        if (currentUrl != null) {
            active.add(0)
        }
        active.addAll(secondarySlots.values.filter { it.currentUrl != null }.map { it.index })
        val ordered = slotOrder.filter { active.contains(it) }.toMutableList()
        ordered.addAll(active.filter { !ordered.contains(it) })
        return ordered
    }

    /**
     * Returns the lowest index from 0 up to maxSlotCount that is not active, or -1 when every slot
     * is busy. For example, with slots 0 and 1 active it returns 2, and a freed slot 0 would be
     * chosen before slot 3.
     */
    private fun getNextFreeSlotIndex(): Int {
        val active = getActiveSlotIndices().toSet()
        for (index in 0 until maxSlotCount) {
            if (!active.contains(index)) return index
        }
        return -1
    }

    /**
     * Slot 0's cell exists only after ensureMultiviewRoot. Before that, this returns null for
     * index 0 and the layout skips it.
     */
    private fun getSlotContainer(slotIndex: Int): FrameLayout? {
        if (slotIndex == 0) return slotZeroContainer
        return secondarySlots[slotIndex]?.container
    }

    /**
     * The primary player failing does not close the screen while any secondary slot is playing,
     * preparing or has shown a frame. In that case slot 0 is blanked and leaves the layout, audio
     * and focus move to the remaining slots, and onStopped is not sent.
     */
    private fun hideFailedPrimaryPlayback() {
        isPreparingPlayback = false
        currentUrl = null
        hideLoadingOverlay()
        hideSeekOverlay()
        // The view is hidden but kept; a later start reveals it again through READY or the first
        // frame.
        playerView?.visibility = View.INVISIBLE
        if (secondarySlots.values.any { it.currentUrl != null || it.isPreparing || it.hasReceivedFirstFrame }) {
            updateMultiviewLayout()
            normalizeAudioState()
            notifyMultiviewState()
            return
        }
        // With nothing left on screen, focus and audio return to slot 0 and the container is
        // hidden, like stop() but without touching the inactive secondary players.
        focusedSlotIndex = 0
        audibleSlotIndex = 0
        videoContainer.setKeepScreenOn(false)
        videoContainer.visibility = View.GONE
        notifyFrontend("onStopped", "{}")
        notifyMultiviewState()
    }

    /**
     * Returns the cell for a slot's position in the active list, using the container's measured
     * size, or the screen size before the first layout. With a 1920x1080 container: two slots get
     * 960-wide halves, with position 1 at leftMargin 960. Three slots give position 0 a 1280-wide
     * left column, and positions 1 and 2 get 640x540 cells at leftMargin 1280, top 0 and 540. Four
     * slots get 960x540 quadrants, with position 3 at left 960, top 540.
     */
    private fun layoutParamsFor(position: Int, count: Int): FrameLayout.LayoutParams {
        val containerWidth = videoContainer.width.takeIf { it > 0 }
            ?: context.resources.displayMetrics.widthPixels
        val containerHeight = videoContainer.height.takeIf { it > 0 }
            ?: context.resources.displayMetrics.heightPixels
        return when (count) {
            1 -> FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            2 -> FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                val halfWidth = containerWidth / 2
                width = halfWidth
                height = FrameLayout.LayoutParams.MATCH_PARENT
                leftMargin = position * halfWidth
            }
            3 -> {
                // Featured slot on the left, two stacked slots on the right
                if (position == 0) {
                    FrameLayout.LayoutParams(containerWidth * 2 / 3, FrameLayout.LayoutParams.MATCH_PARENT)
                } else {
                    val halfHeight = containerHeight / 2
                    FrameLayout.LayoutParams(containerWidth / 3, halfHeight).apply {
                        leftMargin = containerWidth * 2 / 3
                        topMargin = if (position != 1) halfHeight else 0
                    }
                }
            }
            else -> {
                val cellWidth = containerWidth / 2
                val cellHeight = containerHeight / 2
                FrameLayout.LayoutParams(cellWidth, cellHeight).apply {
                    leftMargin = if (position % 2 == 0) 0 else cellWidth
                    topMargin = if (position >= 2) cellHeight else 0
                }
            }
        }
    }

    /**
     * The primary's volume is 1 only when slot 0 is audible and has a URL. Each secondary player
     * is at 1 only when it is the audible slot. Since secondary indices are never 0, at most one
     * player is heard. Border and alpha styling then follow the same ownership.
     */
    private fun applyAudioOwnership() {
        player?.volume = if (audibleSlotIndex == 0 && currentUrl != null) 1f else 0f
        for (slot in secondarySlots.values) {
            slot.player.volume = if (audibleSlotIndex == slot.index) 1f else 0f
        }
        logAudioOwnership("apply")
        updateSlotFocusStyling()
    }

    /**
     * Debug trace of the ownership fields and every player's volume, for example
     * "secondaryVolumes=1:0.0, 2:1.0".
     */
    private fun logAudioOwnership(reason: String) {
        val activeSlots = getActiveSlotIndices().joinToString()
        val secondaryVolumes = secondarySlots.values
            .sortedBy { it.index }
            .joinToString { "${it.index}:${it.player.volume}" }
        logDebug(
            "audioOwnership[$reason]: focusedSlotIndex=$focusedSlotIndex audibleSlotIndex=$audibleSlotIndex " +
                "activeSlots=$activeSlots mainHasUrl=${currentUrl != null} mainVolume=${player?.volume ?: -1f} " +
                "secondaryVolumes=$secondaryVolumes"
        )
    }

    /**
     * Repairs audible and focused indices that point at inactive slots, then applies the volumes.
     * Audio falls to the first active slot, or to 0 when none is active, and focus follows audio.
     * For example, with active [2, 3] and both indices at 0, both move to 2.
     */
    private fun normalizeAudioState() {
        val activeSlots = getActiveSlotIndices()
        if (!activeSlots.contains(audibleSlotIndex)) {
            audibleSlotIndex = activeSlots.firstOrNull() ?: 0
        }
        if (!activeSlots.contains(focusedSlotIndex)) {
            focusedSlotIndex = audibleSlotIndex
        }
        applyAudioOwnership()
    }

    /**
     * Pushes focus, active count, capacity and featured slot to the overlay, and sends the same
     * values plus the audible slot to the page as onMultiviewState. For example, three active
     * slots in order [2, 0, 1] report featuredSlotIndex 2.
     */
    private fun notifyMultiviewState() {
        val featuredSlotIndex = getFeaturedSlotIndex()
        nativeOverlay?.setMultiviewState(focusedSlotIndex, getActiveSlotCount(), maxSlotCount, featuredSlotIndex)
        nativeOverlay?.setLiveTitle(focusedSlotTitle())
        notifyFrontend(
            "onMultiviewState",
            "{\"focusedSlotIndex\": $focusedSlotIndex, \"audibleSlotIndex\": $audibleSlotIndex, " +
                "\"activeSlotCount\": ${getActiveSlotCount()}, \"maxSlotCount\": $maxSlotCount, " +
                "\"featuredSlotIndex\": $featuredSlotIndex}"
        )
    }

    /**
     * Reports whether any player is playing, not only the one whose state changed.
     */
    private fun notifyPlaybackActivityChanged() {
        val isActive = player?.isPlaying == true ||
            secondarySlots.values.any { it.player.isPlaying }
        onPlaybackActivityChanged?.invoke(isActive)
    }

    /**
     * Cancels the pending auto-hide before hiding, so a queued runnable cannot act on a badge that
     * gets reused later.
     */
    private fun clearSlotDebugBadge(slotIndex: Int) {
        if (slotIndex == 0) {
            slotZeroBadgeHideRunnable?.let { mainHandler.removeCallbacks(it) }
            slotZeroBadgeHideRunnable = null
            slotZeroDebugBadge?.visibility = View.GONE
        } else {
            val slot = secondarySlots[slotIndex] ?: return
            slot.debugBadgeHideRunnable?.let { mainHandler.removeCallbacks(it) }
            slot.debugBadgeHideRunnable = null
            slot.debugBadge.visibility = View.GONE
        }
    }

    /**
     * Shows text in a slot's badge for 10 s. A newer call cancels the earlier timer, so the full
     * 10 s counts from the latest text. Blank text is skipped, as are slots without a badge: slot
     * 0 before the grid exists, and unknown secondary indices.
     */
    private fun showSlotDebugBadge(slotIndex: Int, text: String) {
        if (text.isBlank()) return
        if (slotIndex == 0) {
            slotZeroBadgeHideRunnable?.let { mainHandler.removeCallbacks(it) }
            val badge = slotZeroDebugBadge ?: return
            badge.text = text
            badge.visibility = View.VISIBLE
            val hideRunnable = Runnable { badge.visibility = View.GONE }
            slotZeroBadgeHideRunnable = hideRunnable
            mainHandler.postDelayed(hideRunnable, 10000L)
        } else {
            val slot = secondarySlots[slotIndex] ?: return
            slot.debugBadgeHideRunnable?.let { mainHandler.removeCallbacks(it) }
            slot.debugBadge.text = text
            slot.debugBadge.visibility = View.VISIBLE
            val hideRunnable = Runnable { slot.debugBadge.visibility = View.GONE }
            slot.debugBadgeHideRunnable = hideRunnable
            mainHandler.postDelayed(hideRunnable, 10000L)
        }
    }

    /**
     * Tears down every secondary slot. For each one it cancels the badge timer, detaches the
     * listener and view, stops and releases the player, and removes the cell; the map is then
     * emptied and slotOrder reset to [0]. Slot 0's player and fields are left alone.
     */
    private fun stopSecondarySlots() {
        for (slot in secondarySlots.values.toList()) {
            slot.debugBadgeHideRunnable?.let { mainHandler.removeCallbacks(it) }
            slot.debugBadgeHideRunnable = null
            slot.debugBadge.visibility = View.GONE
            slot.listener?.let { slot.player.removeListener(it) }
            slot.playerView.player = null
            slot.player.stop()
            slot.player.release()
            (slot.container.parent as? ViewGroup)?.removeView(slot.container)
        }
        secondarySlots.clear()
        slotOrder.clear()
        slotOrder.add(0)
    }

    /**
     * Builds a new drawable each time, so the stroke reads the current palette. Focused and
     * audible draws focusColor, focused only draws actionColor, and anything else draws a
     * transparent 2 dp stroke.
     */
    private fun updateBorder(view: View?, isFocused: Boolean, isAudible: Boolean) {
        if (view == null) return
        val drawable = GradientDrawable()
        drawable.setColor(Color.TRANSPARENT)
        val strokeColor = when {
            isFocused && isAudible -> theme.theme.focusColor
            isFocused -> theme.theme.actionColor
            else -> Color.TRANSPARENT
        }
        drawable.setStroke(dpToPx(2), strokeColor)
        view.background = drawable
    }

    /**
     * Sizes and shows each active slot's cell by its position in the active list and hides the
     * cells of inactive slots. With no active slot, the whole root is hidden. Nothing happens
     * until the grid root exists.
     */
    private fun updateMultiviewLayout() {
        val root = multiviewRoot ?: return
        val activeSlots = getActiveSlotIndices()
        if (activeSlots.isEmpty()) {
            root.visibility = View.GONE
            return
        }
        root.visibility = View.VISIBLE
        activeSlots.forEachIndexed { position, slotIndex ->
            val container = getSlotContainer(slotIndex) ?: return@forEachIndexed
            // A cell that was detached earlier is re-added before it is positioned.
            if (container.parent == null) {
                root.addView(container)
            }
            container.visibility = View.VISIBLE
            container.layoutParams = layoutParamsFor(position, activeSlots.size)
            container.bringToFront()
        }
        (0 until maxSlotCount)
            .filter { !activeSlots.contains(it) }
            .forEach { getSlotContainer(it)?.visibility = View.GONE }
        updateSlotFocusStyling()
    }

    /**
     * Non-audible players dim to 0.9 alpha and borders follow focus and audio, so only the audible
     * slot is drawn at full brightness.
     */
    private fun updateSlotFocusStyling() {
        updateBorder(slotZeroBorder, focusedSlotIndex == 0, audibleSlotIndex == 0)
        for (slot in secondarySlots.values) {
            updateBorder(slot.border, focusedSlotIndex == slot.index, audibleSlotIndex == slot.index)
            slot.playerView.alpha = if (audibleSlotIndex == slot.index) 1f else 0.9f
        }
        playerView?.alpha = if (audibleSlotIndex == 0) 1f else 0.9f
    }

    /**
     * Truncates toward zero: on a 1.5 density screen, 1 dp gives 1 px and 10 dp gives 15 px.
     */
    private fun dpToPx(value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Classifies a primary error by its cause for the page. An HTTP status becomes a typed
     * DebridError with a message, other HTTP source failures become NETWORK_ERROR, and anything
     * else becomes PLAYBACK_ERROR with the Media3 error code. InvalidResponseCodeException is a
     * subclass of HttpDataSourceException, so it has to be checked first or every status would
     * read as a network error.
     */
    private fun parseDebridError(error: PlaybackException): DebridError {
        val cause = error.cause
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            val code = cause.responseCode
            // For example, a 503 response maps to SERVER_ERROR with httpCode 503, and a 410 falls
            // through to HTTP_ERROR with the message "HTTP error 410".
            return when (code) {
                401 -> DebridError(
                    type = "INVALID_TOKEN",
                    httpCode = code,
                    userMessage = "Authentication failed. Please re-link your debrid account."
                )
                403 -> DebridError(
                    type = "FORBIDDEN",
                    httpCode = code,
                    userMessage = "Access denied. Link may have expired or account needs renewal."
                )
                404 -> DebridError(
                    type = "NOT_FOUND",
                    httpCode = code,
                    userMessage = "Content not found. The link may have expired."
                )
                429 -> DebridError(
                    type = "QUOTA_EXCEEDED",
                    httpCode = code,
                    userMessage = "Rate limit exceeded. Please wait a moment before trying again."
                )
                500, 502, 503, 504 -> DebridError(
                    type = "SERVER_ERROR",
                    httpCode = code,
                    userMessage = "Debrid server error. Please try again later."
                )
                else -> DebridError(
                    type = "HTTP_ERROR",
                    httpCode = code,
                    userMessage = "HTTP error $code"
                )
            }
        }
        if (cause is HttpDataSource.HttpDataSourceException) {
            return DebridError(
                type = "NETWORK_ERROR",
                httpCode = null,
                userMessage = "Network error. Check your internet connection."
            )
        }
        return DebridError(
            type = "PLAYBACK_ERROR",
            httpCode = null,
            userMessage = "Playback error occurred (code=${error.errorCode})"
        )
    }
    
    /**
     * Guesses a progressive container MIME type from the path extension, ignoring case and the
     * query string. For example, ".../Movie.MKV?x=1" is lowercased and cut at '?' to
     * ".../movie.mkv", which gives video/x-matroska; .mov maps to video/mp4. A URL with no known
     * extension whose text contains one of three provider host fragments defaults to Matroska. Any
     * other URL returns null and is left for Media3 to detect.
     */
    private fun detectMimeType(url: String): String? {
        val lowerUrl = url.lowercase()
        val pathEnd = lowerUrl.indexOf("?").let { if (it == -1) lowerUrl.length else it }
        val cleanPath = lowerUrl.substring(0, pathEnd)
        
        return when {
            cleanPath.endsWith(".mkv") -> "video/x-matroska"
            cleanPath.endsWith(".mp4") || cleanPath.endsWith(".m4v") -> "video/mp4"
            cleanPath.endsWith(".webm") -> "video/webm"
            cleanPath.endsWith(".avi") -> "video/x-msvideo"
            cleanPath.endsWith(".mov") -> "video/mp4"
            cleanPath.endsWith(".ts") -> "video/mp2t"
            cleanPath.endsWith(".flv") -> "video/x-flv"
            cleanPath.endsWith(".wmv") -> "video/x-ms-wmv"
            cleanPath.endsWith(".3gp") -> "video/3gpp"
            lowerUrl.contains("real-debrid") || 
            lowerUrl.contains("alldebrid") || 
            lowerUrl.contains("premiumize") -> {
                logDebug("Debrid URL detected without extension - defaulting to MKV")
                "video/x-matroska"
            }
            else -> null
        }
    }

    /**
     * Attaches a listener to the current primary player. It acts only while both the player and
     * currentAttemptId are unchanged since attachment, so callbacks from a replaced player or an
     * older attempt are dropped. Events reach the page through notifyPlayback, except errors,
     * which build their own payloads.
     */
    private fun attachPlayerListener() {
        val activePlayer = player ?: return
        val attemptId = currentAttemptId
        fun isCurrentAttempt(): Boolean = player === activePlayer && currentAttemptId == attemptId
        // For ordinary playback the data is forwarded unchanged. For a live attempt the data is
        // parsed as JSON and tagged with attemptId, slotIndex 0 and the current playWhenReady, and
        // an onError payload is replaced by a fixed message. For example, onVideoSize {"width":
        // 1280, "height": 720} for attempt "a1" becomes that object plus attemptId "a1", slotIndex
        // 0 and playWhenReady.
        fun notifyPlayback(event: String, data: String) {
            if (!isCurrentAttempt()) return
            if (attemptId.isEmpty()) {
                notifyFrontend(event, data)
                return
            }
            val payload = if (event == "onError") {
                JSONObject().put("error", "Live source playback failed")
            } else {
                JSONObject(data)
            }
            payload
                .put("attemptId", attemptId)
                .put("slotIndex", 0)
                .put("playWhenReady", activePlayer.playWhenReady)
            notifyFrontend(event, payload.toString())
        }
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (!isCurrentAttempt()) return
                val stateName = when (state) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }
                logDebug("Playback state: $stateName")

                // Before the first frame, buffering means initial loading; after it, buffering is
                // a rebuffer and gets the seek overlay instead.
                when (state) {
                    Player.STATE_BUFFERING -> {
                        if (!hasReceivedFirstFrame) {
                            showLoadingOverlay()
                        } else {
                            showSeekOverlay()
                        }
                        notifyPlayback("onBuffering", "{}")
                    }
                    Player.STATE_READY -> {
                        // Clearing the flag lets a later play call with the same URL go through
                        // again.
                        isPreparingPlayback = false
                        logDebug("=== STATE_READY DEBUG ===")
                        logDebug("playerView before VISIBLE: visibility=${playerView?.visibility}, width=${playerView?.width}, height=${playerView?.height}")
                        logDebug("playerView.player: ${playerView?.player}")
                        logDebug("playerView.videoSurfaceView: ${playerView?.videoSurfaceView}")

                        playerView?.visibility = View.VISIBLE

                        logDebug("playerView after VISIBLE: visibility=${playerView?.visibility}")
                        logDebug("videoContainer: visibility=${videoContainer.visibility}, width=${videoContainer.width}, height=${videoContainer.height}")

                        val parent = videoContainer.parent as? ViewGroup
                        logDebug("videoContainer.parent: ${videoContainer.parent?.javaClass?.name}")
                        logDebug("Parent childCount: ${parent?.childCount}")
                        if (parent != null) {
                            logDebug("videoContainer index in parent: ${parent.indexOfChild(videoContainer)} (last=${parent.childCount-1})")
                        }
                        logDebug("player.videoFormat: ${player?.videoFormat}")
                        logDebug("player.currentTracks.groups: ${player?.currentTracks?.groups?.size}")

                        // Only hide overlays when the container has valid dimensions;
                        // the loading overlay stays until the first frame has been rendered
                        val containerWidth = videoContainer.width
                        val containerHeight = videoContainer.height
                        val dimensionsReady = containerWidth > 0 && containerHeight > 0

                        if (dimensionsReady) {
                            if (hasReceivedFirstFrame) hideLoadingOverlay()
                            hideSeekOverlay()
                        } else {
                            logDebug("WARNING: videoContainer still has 0 dimensions at STATE_READY, keeping loading overlay")
                        }

                        // Check video format for codec information
                        logVideoFormat()
                        notifyPlayback("onReady", "{}")
                    }
                    // ENDED and IDLE both end preparation and clear both overlays, leaving the
                    // view and currentUrl as they are.
                    Player.STATE_ENDED -> {
                        isPreparingPlayback = false
                        hideLoadingOverlay()
                        hideSeekOverlay()
                        notifyPlayback("onEnded", "{}")
                    }
                    Player.STATE_IDLE -> {
                        isPreparingPlayback = false
                        hideLoadingOverlay()
                        hideSeekOverlay()
                        notifyPlayback("onIdle", "{}")
                    }
                }
            }

            override fun onRenderedFirstFrame() {
                if (!isCurrentAttempt()) return
                // Only a live attempt's first frame resets the error counter here. startPlayback
                // also clears it on every start.
                if (attemptId.isNotEmpty()) consecutiveErrors = 0
                logDebug("=== FIRST FRAME RENDERED ===")
                logDebug("This means video is actually being output to surface!")
                logDebug("playerView visibility: ${playerView?.visibility}")
                logDebug("videoContainer visibility: ${videoContainer.visibility}")

                // Ensure player view is visible now that we have rendered frames
                playerView?.visibility = View.VISIBLE

                hasReceivedFirstFrame = true
                hideLoadingOverlay()
                hideSeekOverlay()
                notifyPlayback("onFirstFrame", "{}")
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (!isCurrentAttempt()) return
                logDebug("=== VIDEO SIZE CHANGED ===")
                logDebug("Video size: ${videoSize.width}x${videoSize.height}")
                logDebug("pixelWidthHeightRatio: ${videoSize.pixelWidthHeightRatio}")
                showSlotDebugBadge(
                    slotIndex = 0,
                    text = "S0 ${videoSize.width}x${videoSize.height} $currentQualityProfile"
                )
                notifyPlayback(
                    "onVideoSize",
                    "{\"width\": ${videoSize.width}, \"height\": ${videoSize.height}}"
                )
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!isCurrentAttempt()) return
                logDebug("isPlaying: $isPlaying")
                notifyPlaybackActivityChanged()
                notifyPlayback("onPlayingChanged", "{\"isPlaying\": $isPlaying}")
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Ordinary playback sends nothing from here. For a live attempt, play and pause
                // requests resend onPlayingChanged with the current isPlaying, so the page sees
                // playWhenReady changes even when isPlaying stays the same. notifyPlayback still
                // drops stale attempts.
                if (attemptId.isEmpty()) return
                notifyPlayback(
                    "onPlayingChanged",
                    "{\"isPlaying\": ${activePlayer.isPlaying}}"
                )
            }

            // An error first blanks slot 0 through hideFailedPrimaryPlayback and then counts
            // toward MAX_CONSECUTIVE_ERRORS. For ordinary playback, the third error in a row
            // rebuilds the player and reports recovered=true, while earlier errors report the
            // DebridError message, type and HTTP code. Live attempts never trigger the rebuild and
            // report a fixed message tagged with attemptId and slotIndex 0.
            override fun onPlayerError(error: PlaybackException) {
                if (!isCurrentAttempt()) return
                if (attemptId.isEmpty()) {
                    logError("Player error: code=${error.errorCode}", error)
                } else {
                    logError("Live source error: code=${error.errorCode}", null)
                }
                hideFailedPrimaryPlayback()
                val debridError = parseDebridError(error)
                consecutiveErrors++
                logDebug("Consecutive errors: $consecutiveErrors / $MAX_CONSECUTIVE_ERRORS")
                logDebug("Debrid error type: ${debridError.type}, HTTP code: ${debridError.httpCode}")

                if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS && attemptId.isEmpty()) {
                    logDebug("Max consecutive errors reached - recreating player")
                    // The rebuild discards this listener, this player and every secondary slot,
                    // and attaches a new listener that captures the empty attempt id.
                    createPlayerAndViews()
                    consecutiveErrors = 0
                    val errorJson = JSONObject().apply {
                        put("error", "Playback error")
                        put("code", error.errorCode)
                        put("recovered", true)
                        put("message", "Player reset after repeated errors")
                        put("debridError", debridError.type)
                        put("httpCode", debridError.httpCode ?: JSONObject.NULL)
                    }
                    notifyFrontend("onError", errorJson.toString())
                } else {
                    val errorJson = if (attemptId.isEmpty()) {
                        JSONObject().apply {
                            put("error", debridError.userMessage)
                            put("code", error.errorCode)
                            put("debridError", debridError.type)
                            put("httpCode", debridError.httpCode ?: JSONObject.NULL)
                        }
                    } else {
                        JSONObject().apply {
                            put("attemptId", attemptId)
                            put("slotIndex", 0)
                            put("error", "Live source playback failed")
                            put("code", error.errorCode)
                            put("httpCode", debridError.httpCode ?: JSONObject.NULL)
                        }
                    }
                    notifyFrontend("onError", errorJson.toString())
                }
            }
        }
        // Both are stored so startPlayback can compare attempt ids and remove this listener later.
        playerListener = listener
        listenerAttemptId = attemptId
        activePlayer.addListener(listener)
    }
    
    /**
     * Logs the primary's selected formats and reports them to the page as onFormatInfo and
     * onAudioFormat; a null audio format is sent as an error payload. It runs on every READY, so a
     * rebuffer that ends in READY sends the formats again.
     */
    private fun logVideoFormat() {
        player?.let { p ->
            val videoFormat = p.videoFormat
            val audioFormat = p.audioFormat
            
            if (videoFormat != null) {
                logDebug("=== VIDEO FORMAT ===")
                logDebug("MIME: ${videoFormat.sampleMimeType}")
                logDebug("Resolution: ${videoFormat.width}x${videoFormat.height}")
                logDebug("Codecs: ${videoFormat.codecs}")
                logDebug("Frame rate: ${videoFormat.frameRate}")
                logDebug("Color info: ${videoFormat.colorInfo}")
                showSlotDebugBadge(
                    slotIndex = 0,
                    text = "S0 ${videoFormat.width}x${videoFormat.height} $currentQualityProfile"
                )
                
                // Notify frontend about format
                val formatJson = JSONObject().apply {
                    put("video", JSONObject().apply {
                        put("mime", videoFormat.sampleMimeType ?: JSONObject.NULL)
                        put("width", videoFormat.width)
                        put("height", videoFormat.height)
                        put("codecs", videoFormat.codecs ?: "unknown")
                        put("frameRate", BridgeEvents.toJsonValue(videoFormat.frameRate))
                        put("colorInfo", videoFormat.colorInfo?.toString() ?: "none")
                    })
                }
                notifyFrontend("onFormatInfo", formatJson.toString())
            } else {
                logDebug("VIDEO FORMAT IS NULL")
            }
            
            if (audioFormat != null) {
                logDebug("=== AUDIO FORMAT ===")
                logDebug("MIME: ${audioFormat.sampleMimeType}")
                logDebug("Channels: ${audioFormat.channelCount}")
                logDebug("Sample rate: ${audioFormat.sampleRate}")
                logDebug("Bitrate: ${audioFormat.bitrate}")
                logDebug("Codecs: ${audioFormat.codecs}")
                logDebug("Language: ${audioFormat.language}")
                
                // Check if audio is passthrough (E-AC3, AC3, TrueHD, DTS)
                val isPassthrough = when {
                    // Encoded bitstream MIME types (AC-3 and E-AC-3 families, TrueHD and DTS
                    // variants) are flagged as passthrough; the flag is only logged and sent to
                    // the page.
                    audioFormat.sampleMimeType == "audio/eac3-joc" -> true
                    audioFormat.sampleMimeType == "audio/eac3" -> true
                    audioFormat.sampleMimeType == "audio/ac3" -> true
                    audioFormat.sampleMimeType == "audio/true-hd" -> true
                    audioFormat.sampleMimeType == "audio/vnd.dts.hd" -> true
                    audioFormat.sampleMimeType == "audio/vnd.dts.hd;profile=lbr" -> true
                    audioFormat.sampleMimeType == "audio/vnd.dts" -> true
                    else -> false
                }
                logDebug("Passthrough format: $isPassthrough")
                
                // Notify frontend about audio format
                val audioJson = JSONObject().apply {
                    put("mime", audioFormat.sampleMimeType ?: JSONObject.NULL)
                    put("channels", audioFormat.channelCount)
                    put("sampleRate", audioFormat.sampleRate)
                    put("bitrate", audioFormat.bitrate)
                    put("codecs", audioFormat.codecs ?: "unknown")
                    put("isPassthrough", isPassthrough)
                }
                notifyFrontend("onAudioFormat", audioJson.toString())
            } else {
                logDebug("AUDIO FORMAT IS NULL - this may indicate unsupported audio codec!")
                // Notify frontend about missing audio
                notifyFrontend("onAudioFormat", "{\"error\": \"Audio format not detected\", \"mime\": null}")
            }
        }
    }

    private fun buildMediaSource(url: String): MediaSource {
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .build()
        
        val isHls = url.contains(".m3u8", ignoreCase = true)
        val isRtsp = url.startsWith("rtsp://", ignoreCase = true)
        val isDash = url.contains(".mpd", ignoreCase = true)
        
        val mimeType = detectMimeType(url)
        val finalMediaItem = if (!isHls && !isRtsp && !isDash && mimeType != null) {
            MediaItem.Builder()
                .setUri(Uri.parse(url))
                .setMimeType(mimeType)
                .build()
        } else {
            mediaItem
        }
        
        return when {
            isHls -> HlsMediaSource.Factory(httpDataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItem)
            // RTSP uses its own transport, so the shared HTTP factory is not passed to it.
            isRtsp -> RtspMediaSource.Factory().createMediaSource(mediaItem)
            isDash -> DashMediaSource.Factory(httpDataSourceFactory).createMediaSource(mediaItem)
            else -> DefaultMediaSourceFactory(httpDataSourceFactory).createMediaSource(finalMediaItem)
        }
    }

    // Public API
    fun setNativeOverlay(overlay: NativeOverlay) {
        // Same effect as assigning nativeOverlay directly.
        this.nativeOverlay = overlay
    }

    /**
     * Rebuilds the border drawables right away, because updateBorder reads the palette only when
     * it runs; views bound through theme.bind are left to applyTheme.
     */
    fun setTheme(palette: NativeTheme) {
        theme.applyTheme(palette)
        updateSlotFocusStyling()
    }
    
    /**
     * Creation is posted, so isInitialized and isAvailable stay false until the main thread has
     * built the player. Calls made after that return immediately.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initialize() {
        if (isInitialized) {
            logDebug("initialize() - already initialized, skipping")
            return
        }
        logDebug("initialize() - creating player and views")
        mainHandler.post {
            createPlayerAndViews()
            isInitialized = true
            logDebug("initialize() complete - player ready for playback")
        }
    }
    
    /**
     * Reads the flag without posting, so it can return false for a short time after initialize
     * while the creation post is still queued.
     */
    @JavascriptInterface
    fun isAvailable(): Boolean {
        logDebug("isAvailable() called - returning $isInitialized")
        return isInitialized
    }
    
    /**
     * Ordinary playback on slot 0 with no playlist, stream 0 and the auto profile.
     */
    @JavascriptInterface
    fun play(url: String, title: String) {
        playWithContext(url, title, "", 0, "auto")
    }

    /**
     * Starts a live attempt on slot 0. Blank ids and ids longer than 128 characters are dropped
     * without sending any event.
     */
    @JavascriptInterface
    fun playLiveAttempt(
        url: String,
        title: String,
        playlistId: String,
        streamId: Int,
        qualityProfile: String,
        attemptId: String,
    ) {
        if (attemptId.isBlank() || attemptId.length > 128) return
        startPlayback(url, title, playlistId, streamId, qualityProfile, attemptId)
    }

    /**
     * Updates the loading overlay text for a live attempt. completedChecks must be at least 1 and
     * totalChecks no smaller than it. For example, 1 of 4 shows "Loading stream...", and 3 of 5
     * shows "Switching source (3/5)...".
     */
    @JavascriptInterface
    fun setLiveLoadingStatus(
        attemptId: String,
        completedChecks: Int,
        totalChecks: Int,
    ) {
        if (
            attemptId.isBlank() ||
            attemptId.length > 128 ||
            completedChecks < 1 ||
            totalChecks < completedChecks
        ) {
            logError("Invalid live loading status", null)
            return
        }
        mainHandler.post {
            // Checked on the main thread against the attempt now playing, so late updates for a
            // replaced attempt change nothing.
            if (attemptId != currentAttemptId) return@post
            val status = if (completedChecks == 1) {
                "Loading stream..."
            } else {
                "Switching source ($completedChecks/$totalChecks)..."
            }
            loadingOverlay?.updateStatus(status, currentStreamTitle)
        }
    }

    /**
     * Ordinary playback with context. The empty attempt id means events reach the page untagged.
     */
    @JavascriptInterface
    fun playWithContext(
        url: String, 
        title: String, 
        playlistId: String, 
        streamId: Int, 
        qualityProfile: String
    ) {
        startPlayback(url, title, playlistId, streamId, qualityProfile, "")
    }

    /**
     * Starts slot 0 on the main thread. It replaces the listener when attempts are involved,
     * builds the player if needed, drops a duplicate call for a URL that is still preparing,
     * applies the quality profile, shows the loading overlay, sets the media source and posts
     * prepare. Any exception ends in hideFailedPrimaryPlayback and an onError event.
     */
    private fun startPlayback(
        url: String,
        title: String,
        playlistId: String,
        streamId: Int,
        qualityProfile: String,
        attemptId: String,
    ) {
        logDebug("Starting playback: playlist=$playlistId, stream=$streamId, profile=$qualityProfile")
        mainHandler.post {
            try {
                // Live attempts, or a change of attempt, always get a fresh listener
                val resetListener = attemptId.isNotEmpty() ||
                    currentAttemptId.isNotEmpty() ||
                    listenerAttemptId != attemptId
                // Two ordinary plays in a row keep the listener, because both ids are empty. Any
                // live attempt, and the first ordinary play after one, detaches the listener,
                // stops the player and clears currentUrl, so the duplicate-URL check below never
                // matches in those cases.
                if (resetListener) {
                    playerListener?.let { player?.removeListener(it) }
                    playerListener = null
                    player?.stop()
                    player?.clearMediaItems()
                    currentUrl = null
                    isPreparingPlayback = false
                    hasReceivedFirstFrame = false
                }
                // Set before attachPlayerListener or createPlayerAndViews, both of which capture
                // it for the new listener.
                currentAttemptId = attemptId
                // An uninitialized or released bridge builds the player here, and that path
                // attaches its own listener.
                if (isInitialized && player != null) {
                    if (resetListener) {
                        attachPlayerListener()
                    }
                } else {
                    logDebug("Player not initialized - initializing now")
                    createPlayerAndViews()
                    isInitialized = true
                }

                // Repeats of the same URL are dropped while it is still preparing. Once READY,
                // ENDED, IDLE or an error clears the flag, the same URL starts again.
                if (url == currentUrl && isPreparingPlayback) {
                    logDebug("Ignoring duplicate play() call - already preparing same URL")
                    return@post
                }
                val previousUrl = currentUrl
                // A different URL stops the old media first. The same URL after preparation reuses
                // the player and just has its source set again below.
                if (previousUrl != null && previousUrl != url) {
                    logDebug("New URL detected - stopping previous playback")
                    player?.stop()
                    player?.clearMediaItems()
                }

                currentUrl = url
                currentStreamTitle = title
                currentPlaylistId = playlistId
                currentStreamId = streamId
                // The returned id, which may be downgraded to balanced-720p when secondary slots
                // exist, is what the badge and onPlaybackStarted report.
                currentQualityProfile = applyQualityProfile(
                    selector = trackSelector,
                    requestedProfile = qualityProfile,
                    slotIndex = 0,
                    playlistId = playlistId,
                    streamId = streamId
                )
                // A primary start always takes focus and audio back to slot 0.
                isPreparingPlayback = true
                onPlayStarted?.invoke()
                focusedSlotIndex = 0
                audibleSlotIndex = 0
                nativeOverlay?.setLiveTitle(currentStreamTitle)
                // Only when a grid was built earlier or slots exist: slot 0 re-enters the grid and
                // its cell is laid out again. Otherwise the single-view layout stays as it is.
                if (multiviewRoot != null || secondarySlots.isNotEmpty()) {
                    ensureMultiviewRoot()
                    if (!slotOrder.contains(0)) {
                        slotOrder.add(0)
                    }
                    updateMultiviewLayout()
                    notifyMultiviewState()
                }
                // Sets the primary's volume to 1 now that currentUrl is set, and mutes every slot.
                normalizeAudioState()

                // Inline form of ensureVideoContainerAttached, with extra logging.
                val parent = videoContainer.parent
                logDebug("=== VIEW HIERARCHY DEBUG (before) ===")
                logDebug("Parent raw: $parent")
                logDebug("Parent class: ${parent?.javaClass?.simpleName}")
                val rootView = (context as? Activity)?.window?.decorView
                    ?.findViewById<FrameLayout>(android.R.id.content)
                if (parent == null && rootView != null) {
                    logDebug("videoContainer was DETACHED - re-attaching to rootView")
                    rootView.addView(videoContainer)
                    logDebug("videoContainer re-attached, new parent: ${videoContainer.parent?.javaClass?.simpleName}")
                }
                // The container is raised above sibling views, kept awake, shown and asked to lay
                // out, so its size may be known by the time startPlaybackOnMainThread checks it.
                videoContainer.bringToFront()
                videoContainer.setKeepScreenOn(true)
                videoContainer.visibility = View.VISIBLE
                videoContainer.setBackgroundColor(Color.BLACK)
                videoContainer.requestLayout()
                logDebug("videoContainer after setup: parent=${videoContainer.parent?.javaClass?.simpleName}, visibility=${videoContainer.visibility}")
                logDebug("=== PLAYERVIEW DEBUG ===")
                logDebug("playerView: ${playerView?.javaClass?.simpleName}")
                logDebug("playerView.player: ${playerView?.player}")
                logDebug("playerView.videoSurfaceView: ${playerView?.videoSurfaceView?.javaClass?.simpleName}")
                logDebug("playerView dimensions: ${playerView?.width}x${playerView?.height}")
                logDebug("playerView visibility: ${playerView?.visibility} (VISIBLE=0, INVISIBLE=4, GONE=8)")
                logDebug("videoContainer dimensions: ${videoContainer.width}x${videoContainer.height}")

                // The view is hidden here and revealed by the listener on READY or the first
                // frame, while the loading overlay covers the area meanwhile.
                hasReceivedFirstFrame = false
                playerView?.visibility = View.INVISIBLE
                loadingOverlay?.updateStatus("Loading stream...", title)
                showLoadingOverlay()

                val mediaItem = MediaItem.Builder()
                    .setUri(Uri.parse(url))
                    .build()
                // Same detection and source choice as buildMediaSource, plus a log of the chosen
                // type such as "Progressive (video/mp4)" or "Progressive (null)".
                val isHls = url.contains(".m3u8", ignoreCase = true)
                val isRtsp = url.startsWith("rtsp://", ignoreCase = true)
                val isDash = url.contains(".mpd", ignoreCase = true)
                val mimeType = detectMimeType(url)
                val mediaType = when {
                    isHls -> "HLS"
                    isRtsp -> "RTSP"
                    isDash -> "DASH"
                    else -> "Progressive ($mimeType)"
                }
                logDebug("Media type: $mediaType")
                val finalMediaItem = if (!isHls && !isRtsp && !isDash && mimeType != null) {
                    MediaItem.Builder()
                        .setUri(Uri.parse(url))
                        .setMimeType(mimeType)
                        .build()
                } else {
                    mediaItem
                }
                val mediaSource: MediaSource = when {
                    isHls -> HlsMediaSource.Factory(httpDataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem)
                    isRtsp -> RtspMediaSource.Factory().createMediaSource(mediaItem)
                    isDash -> DashMediaSource.Factory(httpDataSourceFactory).createMediaSource(mediaItem)
                    else -> DefaultMediaSourceFactory(httpDataSourceFactory).createMediaSource(finalMediaItem)
                }
                // setMediaSource replaces any item already on the player; preparation waits for
                // the posted call below.
                player?.setMediaSource(mediaSource)

                // Posted rather than called directly, so prepare runs after this message and after
                // the overlay post queued above. It also waits for a non-zero container size if
                // needed.
                mainHandler.post { startPlaybackOnMainThread() }
                // Reaching this point counts as a clean start, so the error count is cleared.
                consecutiveErrors = 0

                // Ordinary starts report the title along with the playlist context, while live
                // starts report the attempt id in place of the title.
                if (attemptId.isEmpty()) {
                    val startedJson = JSONObject()
                        .put("slotIndex", 0)
                        .put("title", title)
                        .put("playlistId", playlistId)
                        .put("streamId", streamId)
                        .put("qualityProfile", currentQualityProfile)
                    notifyFrontend("onPlaybackStarted", startedJson.toString())
                } else {
                    val startedJson = JSONObject()
                        .put("attemptId", attemptId)
                        .put("slotIndex", 0)
                        .put("qualityProfile", currentQualityProfile)
                        .put("playlistId", playlistId)
                        .put("streamId", streamId)
                    notifyFrontend("onPlaybackStarted", startedJson.toString())
                }
            } catch (e: Exception) {
                // Live attempts log and report a fixed message without the exception. Ordinary
                // playback includes LogSafety's description of it.
                if (attemptId.isEmpty()) {
                    logError("Error in play()", e)
                } else {
                    logError("Failed to start live source", null)
                }
                hideFailedPrimaryPlayback()
                if (attemptId.isNotEmpty()) {
                    val errorJson = JSONObject().apply {
                        put("attemptId", attemptId)
                        put("slotIndex", 0)
                        put("error", "Failed to start live source")
                    }
                    notifyFrontend("onError", errorJson.toString())
                } else {
                    val errorJson = JSONObject()
                        .put("error", LogSafety.describeError("Playback error", e))
                    notifyFrontend("onError", errorJson.toString())
                }
            }
        }
    }
    
    /**
     * Prepares and starts the primary once videoContainer has a size. If either dimension is still
     * 0, a global layout listener waits for the first layout pass with a real size and then
     * removes itself. Nothing starts until such a pass happens.
     */
    fun startPlaybackOnMainThread() {
        val width = videoContainer.width
        val height = videoContainer.height
        logDebug("mainHandler.post() - dimensions: ${width}x$height")
        if (width > 0 && height > 0) {
            logDebug("Dimensions valid, starting playback")
            player?.prepare()
            player?.playWhenReady = true
            return
        }
        logDebug("Dimensions still 0, using OnGlobalLayoutListener")
        // Start playback once the container has been laid out
        videoContainer.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (videoContainer.width > 0 && videoContainer.height > 0) {
                        videoContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        player?.prepare()
                        player?.playWhenReady = true
                    }
                }
            }
        )
    }

    /**
     * Stops everything: primary media, attempt id, progress updates and every secondary slot, then
     * hides the container and sends onStopped. When nothing is active but the container is still
     * visible, only the UI is cleaned up. When nothing is active and the container is hidden, the
     * call does nothing.
     */
    @JavascriptInterface
    fun stop() {
        logDebug("stop() called")
        // Checked on the calling thread and again inside the post; the flag is only true while a
        // stop post is running.
        if (isStopping) {
            logDebug("stop() ignored - stop already in progress")
            return
        }
        mainHandler.post {
            if (isStopping) {
                logDebug("stop() ignored on mainHandler - stop already in progress")
                return@post
            }
            // A pending live attempt counts as active even before it has a URL or a frame.
            val hasActivePrimaryPlayback =
                currentUrl != null ||
                    isPreparingPlayback ||
                    hasReceivedFirstFrame ||
                    currentAttemptId.isNotEmpty()
            val hasActiveSecondarySlots = secondarySlots.values.any {
                it.currentUrl != null || it.isPreparing || it.hasReceivedFirstFrame
            }
            if (!hasActivePrimaryPlayback && !hasActiveSecondarySlots) {
                // Check if UI is visible but state was lost
                if (videoContainer.visibility == View.VISIBLE) {
                    logDebug("stop() no active playback but container visible - forcing UI cleanup")
                    playerView?.visibility = View.INVISIBLE
                    hideLoadingOverlay()
                    hideSeekOverlay()
                    videoContainer.setKeepScreenOn(false)
                    videoContainer.visibility = View.GONE
                    notifyFrontend("onStopped", "{}")
                    notifyMultiviewState()
                } else {
                    logDebug("stop() ignored - no active Exo playback")
                }
                return@post
            }
            isStopping = true
            logDebug("stop() executing on mainHandler")
            try {
                clearSlotDebugBadge(0)
                currentUrl = null
                currentAttemptId = ""
                isPreparingPlayback = false
                hasReceivedFirstFrame = false
                // stopSecondarySlots releases the slot players and resets slotOrder, so the layout
                // and audio calls below see only an inactive slot 0 and hide the grid.
                stopProgressUpdates()
                player?.stop()
                player?.clearMediaItems()
                stopSecondarySlots()
                hideLoadingOverlay()
                hideSeekOverlay()
                playerView?.visibility = View.INVISIBLE
                focusedSlotIndex = 0
                audibleSlotIndex = 0
                updateMultiviewLayout()
                normalizeAudioState()
                videoContainer.setKeepScreenOn(false)
                videoContainer.visibility = View.GONE
                notifyFrontend("onStopped", "{}")
                notifyMultiviewState()
            } finally {
                // Cleared in finally so an exception during cleanup cannot leave later stop calls
                // ignored.
                isStopping = false
            }
        }
    }

    /**
     * Performs the same full stop as stop(); there is no partial multiview teardown.
     */
    @JavascriptInterface
    fun stopMultiview() {
        stop()
    }
    
    /**
     * Pauses the focused slot's player. onPaused is sent even when no such player exists.
     */
    @JavascriptInterface
    fun pause() {
        mainHandler.post {
            if (focusedSlotIndex == 0) {
                player?.pause()
            } else {
                secondarySlots[focusedSlotIndex]?.player?.pause()
            }
            notifyFrontend("onPaused", "{}")
        }
    }
    
    @JavascriptInterface
    fun resume() {
        mainHandler.post {
            if (focusedSlotIndex == 0) {
                player?.play()
            } else {
                secondarySlots[focusedSlotIndex]?.player?.play()
            }
            notifyFrontend("onResumed", "{}")
        }
    }
    
    @JavascriptInterface
    fun getCurrentPosition(): Long {
        // The page calls from the WebView's bridge thread; the player is read on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) return readOnMain { getCurrentPosition() }
        // Reads the focused slot's player, returning 0 when that player is missing.
        if (focusedSlotIndex == 0) return player?.currentPosition ?: 0L
        return secondarySlots[focusedSlotIndex]?.player?.currentPosition ?: 0L
    }
    
    @JavascriptInterface
    fun getDuration(): Long {
        if (Looper.myLooper() != Looper.getMainLooper()) return readOnMain { getDuration() }
        if (focusedSlotIndex == 0) return player?.duration ?: 0L
        return secondarySlots[focusedSlotIndex]?.player?.duration ?: 0L
    }
    
    @JavascriptInterface
    fun isPlaying(): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) return readOnMain { isPlaying() }
        if (focusedSlotIndex == 0) return player?.isPlaying ?: false
        return secondarySlots[focusedSlotIndex]?.player?.isPlaying ?: false
    }

    /**
     * Runs read on the main thread and blocks the caller until it finishes, then returns its
     * value. An exception thrown by read comes back wrapped in ExecutionException from get().
     */
    private fun <T> readOnMain(read: () -> T): T {
        val task = FutureTask<T> { read() }
        mainHandler.post(task)
        return task.get()
    }

    /**
     * True only with two or more active slots.
     */
    fun isMultiviewActive(): Boolean = getActiveSlotIndices().size > 1

    fun getFocusedSlotIndex(): Int = focusedSlotIndex

    fun getMaxSlotCount(): Int = maxSlotCount

    /**
     * At least 1 even when nothing plays, so the overlay never receives 0.
     */
    fun getActiveSlotCount(): Int = getActiveSlotIndices().size.coerceAtLeast(1)

    /**
     * Only the three-slot layout has a featured slot, which is the first active one; other counts
     * give -1.
     */
    fun getFeaturedSlotIndex(): Int {
        val activeIndices = getActiveSlotIndices()
        return if (activeIndices.size == 3) activeIndices.first() else -1
    }

    /**
     * Forwards the count to the overlay on the main thread.
     */
    @JavascriptInterface
    fun setAvailablePlaylistCount(count: Int) {
        mainHandler.post {
            nativeOverlay?.setAvailablePlaylistCount(count)
        }
    }

    /**
     * Moves focus, and audio along with it, between active slots. LEFT and RIGHT cycle through the
     * active order with wrap-around. UP and DOWN pick the nearest slot centre in that direction
     * for the current layout, keeping focus when no slot lies that way. On a change, the badge
     * shows "Screen n · title" and the new state goes to the overlay and the page.
     */
    fun moveFocusedSlot(direction: OverlayNavigation.Direction) {
        val activeIndices = getActiveSlotIndices()
        if (activeIndices.isEmpty()) return

        var next = focusedSlotIndex
        // With a single active slot, focus snaps to it whatever the direction.
        if (activeIndices.size <= 1) {
            activeIndices.firstOrNull()?.let { next = it }
        } else {
            val focusedPosition = activeIndices.indexOf(focusedSlotIndex)
            // A focused slot that is no longer active is treated as position 0.
            val focusedIndex = if (focusedPosition >= 0) focusedPosition else 0
            next = when (direction) {
                // For example, with active [0, 2, 1] and focus on slot 0 at position 0, LEFT gives
                // (3 + -1) % 3 = 2, which is slot 1, and RIGHT gives position 1, which is slot 2.
                OverlayNavigation.Direction.LEFT -> {
                    activeIndices[
                        (activeIndices.size + (focusedIndex - 1)) % activeIndices.size
                    ]
                }
                OverlayNavigation.Direction.RIGHT -> {
                    activeIndices[(focusedIndex + 1) % activeIndices.size]
                }
                OverlayNavigation.Direction.UP,
                OverlayNavigation.Direction.DOWN -> {
                    // Slot centers in normalized screen coordinates for the current layout
                    val points = when (activeIndices.size) {
                        1 -> listOf(OverlayNavigation.Point(0.5, 0.5))
                        2 -> listOf(
                            OverlayNavigation.Point(0.25, 0.5),
                            OverlayNavigation.Point(0.75, 0.5)
                        )
                        3 -> listOf(
                            OverlayNavigation.Point(1.0 / 3.0, 0.5),
                            OverlayNavigation.Point(5.0 / 6.0, 0.25),
                            OverlayNavigation.Point(5.0 / 6.0, 0.75)
                        )
                        else -> listOf(
                            OverlayNavigation.Point(0.25, 0.25),
                            OverlayNavigation.Point(0.75, 0.25),
                            OverlayNavigation.Point(0.25, 0.75),
                            OverlayNavigation.Point(0.75, 0.75)
                        )
                    }
                    // points[i] is the centre of the cell at active position i, matching
                    // layoutParamsFor. In the two-slot layout both centres share y 0.5, so UP and
                    // DOWN find no candidate and focus stays put.
                    val origin = points[focusedIndex]
                    val nearest = activeIndices.indices.asSequence()
                        .filter { it != focusedIndex }
                        .map { it to points[it] }
                        .filter { (_, candidate) ->
                            when (direction) {
                                OverlayNavigation.Direction.LEFT -> candidate.x < origin.x
                                OverlayNavigation.Direction.RIGHT -> candidate.x > origin.x
                                OverlayNavigation.Direction.UP -> candidate.y < origin.y
                                OverlayNavigation.Direction.DOWN -> candidate.y > origin.y
                            }
                        }
                        .minByOrNull { (_, candidate) ->
                            // Distance along the direction, perpendicular offset weighted double,
                            // plus a small euclidean tie-breaker
                            val primary = when (direction) {
                                OverlayNavigation.Direction.LEFT,
                                OverlayNavigation.Direction.RIGHT -> abs(candidate.x - origin.x)
                                OverlayNavigation.Direction.UP,
                                OverlayNavigation.Direction.DOWN -> abs(candidate.y - origin.y)
                            }
                            val secondary = when (direction) {
                                OverlayNavigation.Direction.LEFT,
                                OverlayNavigation.Direction.RIGHT -> abs(candidate.y - origin.y)
                                OverlayNavigation.Direction.UP,
                                OverlayNavigation.Direction.DOWN -> abs(candidate.x - origin.x)
                            }
                            // For example, with three slots, focus at position 1 (5/6, 0.25) and
                            // direction DOWN: position 2 at (5/6, 0.75) scores 0.5 + 0 + 0.005 =
                            // 0.505. Position 0 at (1/3, 0.5) scores 0.25 + 2 × 0.5 + about 0.0056
                            // = 1.2556, so position 2 wins.
                            hypot(candidate.x - origin.x, candidate.y - origin.y) * 0.01 +
                                (secondary * 2.0 + primary)
                        }
                    nearest?.let { activeIndices[it.first] } ?: next
                }
            }
        }

        // Focus and audio move together here, and then normalizeAudioState applies the volumes.
        if (next != focusedSlotIndex) {
            logDebug(
                "moveFocusedSlot: direction=$direction from=$focusedSlotIndex to=$next activeSlots=$activeIndices"
            )
            focusedSlotIndex = next
            audibleSlotIndex = next
            normalizeAudioState()
            val title = focusedSlotTitle()
            // The index is shown one-based, so slot 2 appears as "Screen 3 · " followed by its
            // title.
            showSlotDebugBadge(focusedSlotIndex, "Screen ${focusedSlotIndex + 1} · $title")
            notifyMultiviewState()
        }
    }

    /**
     * Plays in a slot with the auto profile; a negative slotIndex asks for the next free slot.
     */
    @JavascriptInterface
    fun playInSlot(slotIndex: Int, url: String, title: String, playlistId: String, streamId: Int) {
        playInSlotWithProfile(slotIndex, url, title, playlistId, streamId, "auto")
    }

    /**
     * Routes a play request to a slot. A negative index takes the next free slot, and a playlist
     * already showing in some slot takes priority over the requested index. Picking the stream
     * already playing there does nothing. Index 0 goes to playWithContext, while other indices
     * reuse or create a secondary slot, load the URL at once and take focus and audio.
     */
    @JavascriptInterface
    fun playInSlotWithProfile(
        slotIndex: Int,
        url: String,
        title: String,
        playlistId: String,
        streamId: Int,
        qualityProfile: String
    ) {
        logDebug("playInSlotWithProfile(slot=$slotIndex, title=$title, playlist=$playlistId, stream=$streamId, profile=$qualityProfile)")
        mainHandler.post {
            val requestedIndex = if (slotIndex < 0) getNextFreeSlotIndex() else slotIndex
            // A playlist already playing in a slot is retargeted to that slot
            val ownerSlot = findPlaylistOwnerSlot(playlistId)
            val resolvedIndex = ownerSlot ?: requestedIndex
            // Rejects -1 from a full grid and any index at or above maxSlotCount, such as 4.
            if (resolvedIndex < 0 || resolvedIndex >= maxSlotCount) {
                notifyFrontend("onError", "{\"error\": \"No multiview slot available\"}")
                return@post
            }
            if (ownerSlot != null) {
                logDebug("Playlist ownership retarget: playlist=$playlistId requested=$requestedIndex owner=$ownerSlot")
                val ownerStreamId = if (ownerSlot == 0) {
                    currentStreamId
                } else {
                    secondarySlots[ownerSlot]?.streamId
                }
                // For example, if slot 2 plays playlist "p1" stream 7, a request for p1 stream 7
                // at any index is ignored, while p1 stream 9 replaces the stream on slot 2.
                if (ownerStreamId != null && ownerStreamId == streamId) {
                    logDebug("Ignoring channel selection - playlist=$playlistId stream=$streamId already active on slot=$ownerSlot")
                    return@post
                }
            }
            if (resolvedIndex == 0) {
                logDebug("playInSlot resolved to slot 0 - delegating to context-aware primary play")
                // playWithContext posts again, so slot 0 starts in a later main-thread message
                // than this one.
                playWithContext(url, title, playlistId, streamId, qualityProfile)
                return@post
            }

            // The same container preparation that startPlayback does, followed by the grid root so
            // the slot cell has somewhere to go.
            ensureVideoContainerAttached()
            videoContainer.bringToFront()
            videoContainer.setKeepScreenOn(true)
            videoContainer.visibility = View.VISIBLE
            videoContainer.setBackgroundColor(Color.BLACK)
            ensureMultiviewRoot()

            val slot = createSecondarySlot(resolvedIndex)
            // A different URL stops the slot's current media first; in either case a new source is
            // set below.
            val previousUrl = slot.currentUrl
            if (previousUrl != null && previousUrl != url) {
                slot.player.stop()
                slot.player.clearMediaItems()
            }
            slot.currentUrl = url
            slot.title = title
            slot.playlistId = playlistId
            slot.streamId = streamId
            // A secondary slot always gets the multiview cap for auto, so a request for auto
            // records balanced-720p here.
            slot.qualityProfile = applyQualityProfile(
                selector = slot.trackSelector,
                requestedProfile = qualityProfile,
                slotIndex = resolvedIndex,
                playlistId = playlistId,
                streamId = streamId
            )
            // Resets the per-slot flags the listener reads, so buffering shows the loading overlay
            // until a frame renders.
            slot.hasReceivedFirstFrame = false
            slot.isPreparing = true
            slot.playerView.visibility = View.INVISIBLE
            slot.loadingOverlay.updateStatus("Loading stream...", title)
            slot.loadingOverlay.visibility = View.VISIBLE
            slot.bufferingOverlay.visibility = View.GONE

            // Unlike slot 0, a slot prepares immediately without waiting for a non-zero container
            // size.
            slot.player.setMediaSource(buildMediaSource(url))
            slot.player.prepare()
            slot.player.playWhenReady = true

            // The newly started slot becomes focused and audible, and normalizeAudioState then
            // unmutes it and mutes the rest.
            focusedSlotIndex = resolvedIndex
            audibleSlotIndex = resolvedIndex
            onPlayStarted?.invoke()
            updateMultiviewLayout()
            normalizeAudioState()
            val startedJson = JSONObject()
                .put("slotIndex", resolvedIndex)
                .put("title", title)
                .put("playlistId", playlistId)
                .put("streamId", streamId)
                .put("qualityProfile", slot.qualityProfile)
            notifyFrontend("onPlaybackStarted", startedJson.toString())
            notifyMultiviewState()
        }
    }

    /**
     * Acts only in the three-slot layout, where the chosen slot swaps places with the featured one
     * and takes focus and audio. For example, with active [0, 1, 2], promoting 2 gives [2, 1, 0].
     * Promoting the featured slot or an inactive slot, or promoting in any other layout, leaves
     * everything unchanged.
     */
    fun promoteSlot(slotIndex: Int) {
        mainHandler.post {
            val activeSlots = getActiveSlotIndices()
            // In the three-slot layout the promoted slot swaps places with the featured one
            val promotedPosition = activeSlots.indexOf(slotIndex)
            val reordered = if (activeSlots.size == 3 && promotedPosition > 0) {
                activeSlots.toMutableList().also {
                    it[promotedPosition] = it[0]
                    it[0] = slotIndex
                }
            } else {
                activeSlots
            }
            if (reordered == activeSlots) {
                logDebug("promoteSlot: ignored slot=$slotIndex activeSlots=$activeSlots")
                return@post
            }
            // Inactive slots keep their relative order after the reordered active ones, so they
            // come back in that order later.
            val inactiveSlots = slotOrder.filter { !activeSlots.contains(it) }
            slotOrder.clear()
            slotOrder.addAll(reordered)
            slotOrder.addAll(inactiveSlots)
            focusedSlotIndex = slotIndex
            audibleSlotIndex = slotIndex
            logDebug("promoteSlot: slot=$slotIndex from=$activeSlots to=$reordered")
            updateMultiviewLayout()
            normalizeAudioState()
            notifyMultiviewState()
        }
    }

    /**
     * Removes one slot but never the last active one. Slot 0 is stopped and blanked but its player
     * is kept, while a secondary slot is released and dropped from the map. Focus and audio move
     * to the first remaining active slot.
     */
    @JavascriptInterface
    fun removeSlot(slotIndex: Int) {
        mainHandler.post {
            logDebug("removeSlot: $slotIndex")
            val activeSlots = getActiveSlotIndices()
            if (activeSlots.size <= 1) {
                logDebug("removeSlot: blocked for last active slot=$slotIndex activeSlots=$activeSlots")
                return@post
            }
            if (slotIndex == 0) {
                clearSlotDebugBadge(0)
                currentUrl = null
                isPreparingPlayback = false
                player?.stop()
                player?.clearMediaItems()
                playerView?.visibility = View.INVISIBLE
                hideLoadingOverlay()
                hideSeekOverlay()
            } else {
                clearSlotDebugBadge(slotIndex)
                secondarySlots.remove(slotIndex)?.let { slot ->
                    slot.listener?.let(slot.player::removeListener)
                    slot.playerView.player = null
                    slot.player.stop()
                    slot.player.release()
                    (slot.container.parent as? ViewGroup)?.removeView(slot.container)
                }
            }
            slotOrder.remove(slotIndex)
            val remainingSlots = getActiveSlotIndices()
            val nextFocused = remainingSlots.firstOrNull() ?: 0
            focusedSlotIndex = nextFocused
            audibleSlotIndex = nextFocused
            updateMultiviewLayout()
            normalizeAudioState()
            notifyMultiviewState()
            if (remainingSlots.isEmpty()) {
                videoContainer.setKeepScreenOn(false)
                videoContainer.visibility = View.GONE
                notifyFrontend("onStopped", "{}")
            }
        }
    }
    
    /**
     * Parses a JSON array of category objects off the main thread and hands the list to the
     * overlay with its request id. A parse failure is only logged, and the overlay receives
     * nothing.
     */
    @JavascriptInterface
    fun setPickerCategories(jsonData: String, requestId: Long) {
        logDebug("setPickerCategories: ${jsonData.take(200)}")
        pickerParserExecutor.execute {
            try {
                val categories = parseCategoriesJson(jsonData)
                mainHandler.post {
                    nativeOverlay?.setCategories(categories, requestId)
                }
            } catch (e: Exception) {
                logError("Error parsing categories", e)
            }
        }
    }

    /**
     * Dispatches by picker step; unknown steps are logged and dropped.
     */
    @JavascriptInterface
    fun setPickerData(data: String, step: String, requestId: Long) {
        logDebug("setPickerData: step=$step, request=$requestId, data=${data.take(200)}")
        when (step) {
            "category" -> setPickerCategories(data, requestId)
            "channel" -> setPickerChannels(data, requestId)
            "playlist" -> setPickerPlaylists(data, requestId)
            else -> logError("Unknown picker step: $step", null)
        }
    }

    /**
     * Forwards an error for a picker step to the overlay on the main thread, tagged with the
     * request id.
     */
    @JavascriptInterface
    fun setPickerError(step: String, message: String, requestId: Long) {
        mainHandler.post {
            nativeOverlay?.setPickerError(step, message, requestId)
        }
    }
    
    /**
     * Same flow as setPickerCategories, parsing channel objects and handing them to the overlay's
     * setChannels.
     */
    @JavascriptInterface
    fun setPickerChannels(jsonData: String, requestId: Long) {
        logDebug("setPickerChannels: ${jsonData.take(200)}")
        pickerParserExecutor.execute {
            try {
                val channels = parseChannelsJson(jsonData)
                mainHandler.post {
                    nativeOverlay?.setChannels(channels, requestId)
                }
            } catch (e: Exception) {
                logError("Error parsing channels", e)
            }
        }
    }

    /**
     * Same flow as setPickerCategories, parsing playlist objects and handing them to the overlay's
     * setPlaylists.
     */
    @JavascriptInterface
    fun setPickerPlaylists(jsonData: String, requestId: Long) {
        logDebug("setPickerPlaylists: ${jsonData.take(200)}")
        pickerParserExecutor.execute {
            try {
                val playlists = parsePlaylistsJson(jsonData)
                mainHandler.post {
                    nativeOverlay?.setPlaylists(playlists, requestId)
                }
            } catch (e: Exception) {
                logError("Error parsing playlists", e)
            }
        }
    }

    /**
     * Forwards the favorite flag to the overlay on the main thread.
     */
    @JavascriptInterface
    fun setFavoriteState(isFavorite: Boolean) {
        logDebug("setFavoriteState: $isFavorite")
        mainHandler.post {
            nativeOverlay?.setFavoriteState(isFavorite)
        }
    }

    /**
     * Caps one selector's video: maximum width and height in pixels and maximum bitrate in bits
     * per second. The id is what gets reported and shown.
     */
    data class QualityProfile(
        val id: String,
        val maxWidth: Int,
        val maxHeight: Int,
        val maxBitrateBps: Int
    )

    /**
     * Holds a secondary slot's views, selector and player together with its mutable playback
     * state. A non-null currentUrl marks the slot active, while hasReceivedFirstFrame and
     * isPreparing drive its overlays and the checks in stop().
     */
    data class MultiViewSlot(
        val index: Int,
        val container: FrameLayout,
        val playerView: PlayerView,
        val loadingOverlay: NativeLoadingView,
        val bufferingOverlay: NativeLoadingView,
        val border: View,
        val debugBadge: TextView,
        val trackSelector: DefaultTrackSelector,
        val player: ExoPlayer,
        var debugBadgeHideRunnable: Runnable? = null,
        var listener: Player.Listener? = null,
        var currentUrl: String? = null,
        var title: String = "",
        var playlistId: String = "",
        var streamId: Int = 0,
        var qualityProfile: String = "auto",
        var hasReceivedFirstFrame: Boolean = false,
        var isPreparing: Boolean = false
    )
    
    /**
     * Reads categoryId and categoryName from each element. Elements with a blank or missing id are
     * skipped, and a missing name becomes "Category". A string that is not an array, or an element
     * that is not an object, throws, and the caller logs it. For example, [{"categoryId":"5"}]
     * gives [("5", "Category")].
     */
    private fun parseCategoriesJson(jsonStr: String): List<Pair<String, String>> {
        val categories = JSONArray(jsonStr)
        val result = mutableListOf<Pair<String, String>>()
        
        for (i in 0 until categories.length()) {
            val obj = categories.getJSONObject(i)
            val id = obj.optString("categoryId")
            if (id.isBlank()) continue
            result.add(id to obj.optString("categoryName", "Category"))
        }
        
        return result.toList()
    }
    
    /**
     * Keeps elements with a positive streamId; a missing id reads as 0 and is skipped. Optional
     * strings become null when missing, null or blank. epgStart and epgEnd become null when
     * missing, null or not positive. For example, {"streamId": 12, "epgStart": 0} gives id 12,
     * name "Unknown" and epgStart null.
     */
    private fun parseChannelsJson(jsonStr: String): List<NativeOverlay.ChannelData> {
        val channels = JSONArray(jsonStr)
        val result = mutableListOf<NativeOverlay.ChannelData>()

        for (i in 0 until channels.length()) {
            val obj = channels.getJSONObject(i)
            val streamId = obj.optInt("streamId")
            if (streamId <= 0) continue
            val name = obj.optString("name", "Unknown")
            val icon = optNullableString(obj, "icon")
            val epgTitle = optNullableString(obj, "epgTitle")
            val isPlaying = obj.optBoolean("isPlaying", false)
            val epgStart = if (obj.isNull("epgStart")) null else obj.optLong("epgStart").takeIf { it > 0L }
            val epgEnd = if (obj.isNull("epgEnd")) null else obj.optLong("epgEnd").takeIf { it > 0L }
            val nextTitle = optNullableString(obj, "nextTitle")
            val group = optNullableString(obj, "group")

            result.add(
                NativeOverlay.ChannelData(
                    id = streamId,
                    name = name,
                    icon = icon,
                    epgTitle = epgTitle,
                    isPlaying = isPlaying,
                    epgStart = epgStart,
                    epgEnd = epgEnd,
                    nextTitle = nextTitle,
                    group = group
                )
            )
        }

        return result.toList()
    }

    /**
     * Keeps elements with a non-blank id. ownerSlotIndex is null when missing or null and
     * otherwise holds its int value, and name defaults to "Playlist".
     */
    private fun parsePlaylistsJson(jsonStr: String): List<NativeOverlay.PlaylistData> {
        val playlists = JSONArray(jsonStr)
        val result = mutableListOf<NativeOverlay.PlaylistData>()
        for (i in 0 until playlists.length()) {
            val obj = playlists.getJSONObject(i)
            val id = obj.optString("id")
            if (id.isBlank()) continue
            result.add(
                NativeOverlay.PlaylistData(
                    id = id,
                    name = obj.optString("name", "Playlist"),
                    ownerSlotIndex = if (obj.isNull("ownerSlotIndex")) null else obj.optInt("ownerSlotIndex"),
                    activeCategoryId = optNullableString(obj, "activeCategoryId"),
                    isDefault = obj.optBoolean("isDefault", false)
                )
            )
        }
        return result.toList()
    }

    /**
     * Returns null for a missing key, a JSON null or a blank value, so callers never receive an
     * empty or blank string.
     */
    private fun optNullableString(obj: JSONObject, key: String): String? {
        if (obj.isNull(key)) return null
        return obj.optString(key).takeIf { it.isNotBlank() }
    }

    /**
     * Forwards the overlay configuration on the main thread.
     */
    @JavascriptInterface
    fun configureOverlay(hasFavorite: Boolean, hasChannelPicker: Boolean, isFavorite: Boolean, mode: String) {
        logDebug("configureOverlay: hasFavorite=$hasFavorite, hasChannelPicker=$hasChannelPicker, isFavorite=$isFavorite, mode=$mode")
        mainHandler.post {
            nativeOverlay?.configure(hasFavorite, hasChannelPicker, isFavorite, mode)
        }
    }
    
    /**
     * Forwards the picker opacity to the overlay on the main thread.
     */
    @JavascriptInterface
    fun setPickerOpacity(opacity: Int) {
        mainHandler.post {
            nativeOverlay?.setPickerOpacity(opacity)
        }
    }
    
    /**
     * Releases all players and views. The picker parser executor is shut down immediately;
     * the remaining cleanup runs on the main thread.
     */
    fun release() {
        logDebug("release() - cleaning up all resources")
        pickerParserExecutor.shutdownNow()
        // Cleanup runs in a post, so calls already queued run first against the live player.
        mainHandler.post {
            clearSlotDebugBadge(0)
            // The order mirrors the rebuild in createPlayerAndViews: detach the view and listener,
            // release the slots, then release the primary. Afterwards, initialize or startPlayback
            // can build a fresh player because isInitialized is false.
            playerView?.player = null
            playerListener?.let { player?.removeListener(it) }
            playerListener = null
            stopSecondarySlots()
            stopProgressUpdates()
            player?.release()
            player = null
            playerView = null
            loadingOverlay = null
            seekOverlay = null
            hasReceivedFirstFrame = false
            trackSelector = null
            audioManager = null
            videoContainer.setKeepScreenOn(false)
            videoContainer.removeAllViews()
            multiviewRoot = null
            slotZeroContainer = null
            slotZeroBorder = null
            slotZeroDebugBadge = null
            focusedSlotIndex = 0
            audibleSlotIndex = 0
            isInitialized = false
            consecutiveErrors = 0
            currentUrl = null
            isPreparingPlayback = false
            logDebug("release() complete")
        }
    }
    
    // Progress updates for overlay
    fun startProgressUpdates() {
        // Does nothing while the loop is already running. Every 500 ms the runnable passes slot
        // 0's position, duration and playing state to the overlay and reposts itself until the
        // flag is cleared. It never reads secondary slots.
        if (isProgressUpdating) return
        isProgressUpdating = true
        progressUpdateRunnable = object : Runnable {
            override fun run() {
                if (!isProgressUpdating) return
                val position = player?.currentPosition ?: 0L
                val duration = player?.duration ?: 0L
                val isPlaying = player?.isPlaying ?: false
                nativeOverlay?.updateProgress(position, duration)
                nativeOverlay?.updatePlayingState(isPlaying)
                mainHandler.postDelayed(this, 500)
            }
        }
        mainHandler.post(progressUpdateRunnable!!)
        logDebug("startProgressUpdates")
    }
    
    /**
     * Clearing the flag and removing the queued tick together end the loop; a later
     * startProgressUpdates builds a new runnable.
     */
    fun stopProgressUpdates() {
        isProgressUpdating = false
        progressUpdateRunnable?.let { mainHandler.removeCallbacks(it) }
        progressUpdateRunnable = null
        logDebug("stopProgressUpdates")
    }
    
    companion object {
        /**
         * MAX_ACTIVE_STREAMS sets maxSlotCount. Four streams at PER_STREAM_MAX_VIDEO_BITRATE_BPS
         * add up to TOTAL_STREAM_BUDGET_BPS: 4 × 10,000,000 = 40,000,000 bps.
         */
        private const val MAX_ACTIVE_STREAMS = 4
        private const val PER_STREAM_MAX_VIDEO_BITRATE_BPS = 10_000_000
        private const val TAG = "ExoPlayerBridge"
        private const val TOTAL_STREAM_BUDGET_BPS = 40_000_000

        /**
         * A daemon thread does not hold up JVM exit, and the fixed name identifies the parser
         * thread in thread listings.
         */
        @JvmStatic
        fun newPickerParserThread(runnable: Runnable): Thread =
            Thread(runnable, "ExoPickerParser").apply { isDaemon = true }

        /**
         * Every debug line passes through LogSafety.redactSensitive before it reaches Log.d.
         */
        private fun logDebug(message: String) {
            Log.d(TAG, LogSafety.redactSensitive(message))
        }

        /**
         * Returns Log.e's result, with the message and error combined by LogSafety.describeError;
         * a null error is allowed.
         */
        private fun logError(message: String, error: Exception?): Int {
            return Log.e(TAG, LogSafety.describeError(message, error))
        }
    }
}

/*
 * Hosts the web frontend next to a native video container and overlay, and passes remote-control
 * keys and overlay actions between two native player bridges and the page. Keys go through
 * dispatchKeyEvent. Multiview navigation and NativeOverlay get the first chance to claim them.
 * After that come play/pause, stop and a timed continuous-seek loop that only drives the VLC
 * bridge. Overlay callbacks send each command to whichever player activePlayer names, then tell
 * the page through 'nativeOverlay' CustomEvents written as JavaScript strings. onCreate builds the
 * container, overlay and theme, and onWebViewCreate later restacks the views and registers the
 * JavaScript bridges. A main-looper handler tracks idle time and closes the task after five hours
 * with no input and no playback.
 */
package com.norsatec.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.activity.enableEdgeToEdge
import androidx.media3.common.util.Log as Media3Log
import androidx.media3.common.util.UnstableApi

import org.json.JSONException

/**
 * Main Tauri Activity with Native Player
 *
 * This activity hosts the WebView (UI) and native video players.
 * It uses a sibling layout approach:
 * - Video container sits at the bottom of the content view (hidden by default)
 * - WebView is drawn above it
 * - NativeOverlay is anchored to the same content view
 *
 * Keyboard/remote control input is handled via:
 * - dispatchKeyEvent() - captures Android DPAD key events
 */
@UnstableApi
class MainActivity : TauriActivity(), NativeOverlay.OverlayListener {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * 5 × 60 × 60 × 1000 = 18,000,000 ms. It is measured against SystemClock.elapsedRealtime,
         * so time the device spends asleep also counts toward the limit.
         */
        private const val INACTIVITY_TIMEOUT_MS = 5L * 60L * 60L * 1000L
        /**
         * Idle state is checked once a minute, so shutdown begins within about a minute after the
         * limit passes.
         */
        private const val INACTIVITY_CHECK_INTERVAL_MS = 60L * 1000L
        /**
         * Fifteen seconds after the timeout event is sent, finishAfterInactivity runs whether or
         * not the page has answered. Because of its isFinishing guard, a second call does nothing.
         */
        private const val CLEANUP_FAILSAFE_MS = 15L * 1000L

        private fun logDebug(message: String) {
            Log.d(TAG, LogSafety.redactSensitive(message))
        }

        @JvmStatic
        fun notifyThemeReady(webView: WebView) {
            webView.evaluateJavascript(
                "window.dispatchEvent(new Event('norsatecNativeThemeReady'));",
                null,
            )
        }
    }
    
    // Native video container (sibling of the WebView)
    private lateinit var videoContainer: FrameLayout
    
    // Native overlay for VOD controls
    lateinit var nativeOverlay: NativeOverlay
    
    // ExoPlayer bridge (multiview support)
    @JvmField internal var exoPlayerBridge: ExoPlayerBridge? = null

    /**
     * Set once and never cleared in this class. While it is set, the check loop stops
     * rescheduling, repeated shutdown requests return early and recordUserActivity no longer moves
     * the idle clock.
     */
    private var inactivityCleanupStarted = false
    
    // VLC player bridge
    @JvmField internal var vlcPlayerBridge: VLCPlayerBridge? = null

    private var storageBridge: StorageBridge? = null
    private var updateBridge: UpdateBridge? = null
    
    // Track which player is currently active
    enum class ActivePlayer { NONE, EXOPLAYER, VLC }
    /**
     * Set only by the bridges' onPlayStarted callbacks and reset to NONE on stop. Seek, pause,
     * subtitle and speed commands all branch on it, so a player that never fires its start
     * callback receives none of them.
     */
    private var activePlayer = ActivePlayer.NONE

    // Inactivity shutdown: after five hours without input or playback, ask the
    // frontend to clean up and then remove the task.
    private val inactivityHandler = Handler(Looper.getMainLooper())
    /**
     * Monotonic baseline taken when the activity is constructed, so even an untouched session
     * reaches the limit.
     */
    private var lastUserActivityElapsedMs = SystemClock.elapsedRealtime()
    /**
     * While true, the timeout never fires, however long input has been idle. Only
     * setPlaybackActive changes it.
     */
    private var playbackActive = false
    /**
     * Reposts itself every minute until shutdown begins. Example: last input at t=0 and a check at
     * 5h00m30s gives 18,030,000 ≥ 18,000,000, so it calls beginInactivityShutdown and does not
     * repost, which ends the loop.
     */
    private val inactivityCheckRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting is what stops the loop once cleanup has begun.
            if (inactivityCleanupStarted) return

            val inactiveMs = SystemClock.elapsedRealtime() - lastUserActivityElapsedMs
            if (!playbackActive && inactiveMs >= INACTIVITY_TIMEOUT_MS) {
                beginInactivityShutdown()
            } else {
                inactivityHandler.postDelayed(this, INACTIVITY_CHECK_INTERVAL_MS)
            }
        }
    }

    private fun beginInactivityShutdown() {
        // Both the check loop and onResume can reach this method, so it guards against a second
        // start and against playback that resumed in the meantime.
        if (inactivityCleanupStarted || playbackActive) return

        inactivityCleanupStarted = true
        logDebug("Five hours inactive; requesting frontend cleanup")
        // evaluateJavascript returns Unit, so the elvis branch runs only when webViewRef is null.
        // In that case the task finishes at once, and the fail-safe posted next becomes a no-op.
        webViewRef?.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('norsatecInactivityTimeout'));",
            null,
        ) ?: finishAfterInactivity()

        // Fail safe if the WebView itself stopped responding.
        inactivityHandler.postDelayed({ finishAfterInactivity() }, CLEANUP_FAILSAFE_MS)
    }

    /**
     * Three paths reach this method: the page (through AppLifecycleBridge), the 15 s fail-safe and
     * the no-WebView branch. The first call wins. It clears every inactivity callback, including
     * the pending fail-safe, stops both players, clears the WebView cache including disk files,
     * and then removes the task from recents as well as finishing.
     */
    fun finishAfterInactivity() {
        if (isFinishing || isDestroyed) return

        logDebug("Inactivity cleanup complete; removing task")
        inactivityHandler.removeCallbacksAndMessages(null)
        exoPlayerBridge?.stop()
        vlcPlayerBridge?.stop()
        webViewRef?.clearCache(true)
        finishAndRemoveTask()
    }

    /**
     * Assigned in onCreate; it wraps the "palette" string in the "native_appearance" preferences.
     */
    lateinit var nativeThemeCache: NativeThemeCache
    /**
     * Used until onCreate reads the cached palette. The overlay and both player bridges receive
     * this value when they are built, so a later change only reaches what reads the field
     * afterwards.
     */
    @JvmField internal var nativeTheme: NativeTheme = NativeTheme.refinedNavyTheme
    
    // WebView reference
    @JvmField internal var webViewRef: WebView? = null
    
    // Debounce timestamp for subtitle cycling
    private var lastSubtitleCycleMs: Long = 0
    /**
     * Example: two subtitle presses 300 ms apart mean the second is ignored; presses 600 ms apart
     * both cycle.
     */
    private val SUBTITLE_CYCLE_DEBOUNCE_MS = 500L  // Prevent rapid double-clicks
    
    // Continuous seeking state
    private var isSeeking = false

    /**
     * Escapes text placed inside single-quoted JavaScript literals. Backslashes are doubled first
     * so the backslashes added for quotes are not doubled again. Example: O'Brien becomes
     * O\'Brien.
     */
    private fun jsString(value: String): String = value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    /**
     * The position the seek UI shows and, for VLC, the position passed to seekTo. It is advanced
     * from its own last value, not from the player's reported position, and kept within
     * 0..seekDurationMs.
     */
    private var seekTargetPositionMs: Long = 0
    private var seekDurationMs: Long = 0
    /**
     * Set at each seek start; only its sign is read.
     */
    private var seekDirection: Int = 0  // -1 for backward, 1 for forward
    /**
     * Uses the uptimeMillis clock; getSeekStepMs reads the time elapsed since this value to speed
     * up the seek.
     */
    private var seekStartTimeMs: Long = 0
    /**
     * Chosen when a seek starts. It decides whether progress is drawn in the overlay's inline VOD
     * progress row or in the separate seek bar, and stopContinuousSeek reads it to undo the right
     * one.
     */
    private var seekUsingInlineProgressRow: Boolean = false
    private val seekHandler = Handler(Looper.getMainLooper())
    /**
     * Four ticks a second, so each step size below is applied up to four times per second.
     */
    private val SEEK_TICK_INTERVAL_MS = 250L  // 0.25s updates

    /**
     * Called on every key down, from the page through reportActivity, and when playback stops.
     * Once shutdown starts, the timestamp is frozen.
     */
    fun recordUserActivity() {
        if (inactivityCleanupStarted) return
        lastUserActivityElapsedMs = SystemClock.elapsedRealtime()
    }

    /**
     * Only a true→false change resets the clock. Example: after three hours of watching, stopping
     * gives a full five idle hours from that moment, not two.
     */
    private fun setPlaybackActive(active: Boolean) {
        // Stopping playback counts as user activity, since watching
        // does not produce input events.
        if (playbackActive && !active) recordUserActivity()
        playbackActive = active
    }

    /**
     * Each tick picks its step from how long the key has been held. Held 2.5 s, steps are 30 s,
     * about 2 minutes of media per second. Held 7 s, steps are 120 s, about 8 minutes per second.
     */
    private val seekTickRunnable = object : Runnable {
        override fun run() {
            // A tick already queued when seeking stops exits here without reposting, so the loop
            // cannot come back to life.
            if (!isSeeking) return
            
            val elapsedMs = SystemClock.uptimeMillis() - seekStartTimeMs
            val stepMs = getSeekStepMs(elapsedMs, seekDirection > 0)
            
            // Calculate new target position
            if (seekDirection > 0) {
                // Fast forward
                seekTargetPositionMs = (seekTargetPositionMs + stepMs).coerceAtMost(seekDurationMs)
            } else {
                // Rewind
                seekTargetPositionMs = (seekTargetPositionMs - stepMs).coerceAtLeast(0)
            }
            
            // Update player position only for VLC (ExoPlayer seeking disabled)
            when (activePlayer) {
                ActivePlayer.EXOPLAYER -> {
                    // ExoPlayer seeking disabled - do nothing
                }
                ActivePlayer.VLC -> {
                    // VLC is sought on every tick, so the picture follows the target while the key
                    // is held.
                    vlcPlayerBridge?.seekTo(seekTargetPositionMs)
                }
                else -> {}
            }
            
            // Update seek bar display
            if (seekUsingInlineProgressRow) {
                // Inline mode refreshes the focused progress row instead of opening the floating
                // seek bar.
                nativeOverlay.updateInlineSeekProgress(seekTargetPositionMs, seekDurationMs)
            } else {
                nativeOverlay.showSeekBar(seekTargetPositionMs, seekDurationMs)
            }
            
            // Values are logged in whole seconds by integer division, so 29,999 ms shows as 29s.
            logDebug("seekTick: elapsed=${elapsedMs}ms, step=${stepMs/1000}s, target=${seekTargetPositionMs/1000}s, duration=${seekDurationMs/1000}s")
            
            // Schedule next tick
            seekHandler.postDelayed(this, SEEK_TICK_INTERVAL_MS)
        }
    }

    /**
     * Determine seek step based on elapsed time since the key was pressed.
     * The direction does not affect the step size.
     */
    private fun getSeekStepMs(elapsedMs: Long, forward: Boolean): Long {
        // Progressive acceleration:
        // < 1s: 10s
        // 1-3s: 30s
        // 3-6s: 60s
        // > 6s: 120s
        
        return when {
            // Boundary examples: 999 ms gives 10 s, 1000 ms gives 30 s, 3000 ms gives 60 s, and
            // 6000 ms or more gives 120 s.
            elapsedMs < 1000 -> 10000L   // 10 seconds
            elapsedMs < 3000 -> 30000L   // 30 seconds
            elapsedMs < 6000 -> 60000L   // 60 seconds
            else -> 120000L               // 120 seconds
        }
    }

    /**
     * Start continuous seeking mode
     */
    private fun startContinuousSeek(forward: Boolean) {
        // Only a VLC session gets past this guard; any other player returns before any seek state
        // is touched.
        if (activePlayer != ActivePlayer.VLC) {
            logDebug("startContinuousSeek ignored: ExoPlayer seek disabled")
            return
        }
        // Extra key downs while a seek runs do nothing. The running loop keeps going until key up
        // calls stopContinuousSeek.
        if (isSeeking) return

        val playerActive = activePlayer == ActivePlayer.VLC || activePlayer == ActivePlayer.EXOPLAYER
        // The overlay menu is opened first. Whether its VOD progress row has focus then decides
        // which progress display this seek uses.
        if (playerActive && !nativeOverlay.isMenuOpen()) {
            nativeOverlay.showMenu()
        }

        // Direction and start time are set before the first step, so the first tick measures
        // elapsed time from this moment.
        seekDirection = if (forward) 1 else -1
        seekStartTimeMs = SystemClock.uptimeMillis()
        seekUsingInlineProgressRow = playerActive && nativeOverlay.isVodProgressRowFocused()
        // Tells the overlay whether the inline row is in seek mode; stopContinuousSeek turns it
        // off again.
        nativeOverlay.setInlineSeekActive(seekUsingInlineProgressRow)
        
        // Get current position and duration from active player
        seekTargetPositionMs = when (activePlayer) {
            ActivePlayer.EXOPLAYER -> exoPlayerBridge?.getCurrentPosition() ?: 0
            ActivePlayer.VLC -> vlcPlayerBridge?.getCurrentPosition() ?: 0
            ActivePlayer.NONE -> 0
        }
        
        // If the bridge is missing or reports a duration of 0, the forward target is clamped to 0
        // below.
        seekDurationMs = when (activePlayer) {
            ActivePlayer.EXOPLAYER -> exoPlayerBridge?.getDuration() ?: 0
            ActivePlayer.VLC -> vlcPlayerBridge?.getDuration() ?: 0
            ActivePlayer.NONE -> 0
        }
        
        // Calculate initial step for first tick
        val initialStep = if (forward) 30000L else 10000L
        // The first step is applied here, before the tick loop, so the position changes the
        // instant the key goes down.
        seekTargetPositionMs = if (seekDirection > 0) {
            (seekTargetPositionMs + initialStep).let { if (it > seekDurationMs) seekDurationMs else it }
        } else {
            (seekTargetPositionMs - initialStep).coerceAtLeast(0)
        }
        
        // Update player position and show seek bar
        when (activePlayer) {
            ActivePlayer.EXOPLAYER -> {
                // ExoPlayer seeking disabled
            }
            ActivePlayer.VLC -> vlcPlayerBridge?.seekTo(seekTargetPositionMs)
            ActivePlayer.NONE -> {}
        }

        if (seekUsingInlineProgressRow) {
            // Clears any floating seek bar left from an earlier non-inline seek so only one
            // display shows.
            nativeOverlay.hideSeekBar()
            nativeOverlay.updateInlineSeekProgress(seekTargetPositionMs, seekDurationMs)
        } else {
            nativeOverlay.showSeekBar(seekTargetPositionMs, seekDurationMs)
        }

        // Set only after the first seek and display. The first tick runs 250 ms later with under a
        // second elapsed, so it steps 10 s.
        isSeeking = true
        
        logDebug("startContinuousSeek: forward=$forward, initialTarget=${seekTargetPositionMs/1000}s")
        
        // Start the tick loop
        seekHandler.postDelayed(seekTickRunnable, SEEK_TICK_INTERVAL_MS)
    }

    /**
     * Stop continuous seeking mode
     */
    private fun stopContinuousSeek() {
        // Key up can arrive with no seek running; in that case nothing is cleaned up.
        if (!isSeeking) return

        isSeeking = false
        // Cleared before the final seek so a queued tick cannot move the target after it has been
        // sent.
        seekHandler.removeCallbacks(seekTickRunnable)

        // Perform final seek for VLC only (ExoPlayer seeking disabled)
        when (activePlayer) {
            // Re-sends the last target so the player rests exactly on the position the UI shows.
            ActivePlayer.VLC -> vlcPlayerBridge?.seekTo(seekTargetPositionMs)
            ActivePlayer.EXOPLAYER -> {
                // ExoPlayer seeking disabled - do nothing
            }
            ActivePlayer.NONE -> {}
        }

        // Update seek bar display with final position
        if (seekUsingInlineProgressRow) {
            nativeOverlay.updateInlineSeekProgress(seekTargetPositionMs, seekDurationMs)
            // Inline mode ends only after the row has been redrawn at the final position.
            nativeOverlay.setInlineSeekActive(false)
        } else {
            // The floating bar is handed to scheduleHideSeekBar rather than hidden at once.
            nativeOverlay.scheduleHideSeekBar()
        }
        // Reset so the next seek chooses its display again from the current focus.
        seekUsingInlineProgressRow = false
        
        logDebug("stopContinuousSeek: finalTarget=${seekTargetPositionMs/1000}s")
    }

    /**
     * Copies the focused, active, maximum and featured slot values from the ExoPlayer bridge into
     * the overlay. It does nothing when there is no bridge, and it is called after every slot
     * move, slot removal and ExoPlayer start so both sides agree.
     */
    private fun syncMultiviewOverlayState() {
        val bridge = exoPlayerBridge ?: return
        nativeOverlay.setMultiviewState(
            bridge.getFocusedSlotIndex(),
            bridge.getActiveSlotCount(),
            bridge.getMaxSlotCount(),
            bridge.getFeaturedSlotIndex(),
        )
    }
    
    /**
     * Intercept all key events before dispatching to children.
     * This allows us to capture DPAD keys before the WebView consumes them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Checks run in a fixed order: record activity, stop a seek on key up, send Back to the
        // page when no video shows, multiview navigation, NativeOverlay, the player fallbacks, and
        // finally the default dispatch.
        val keyCode = event.keyCode
        val action = event.action

        if (action == KeyEvent.ACTION_DOWN) {
            // Every key down, auto-repeats included, resets the idle clock.
            recordUserActivity()
        }
        
        // Handle key up events
        if (action == KeyEvent.ACTION_UP) {
            // Stop continuous seek on key release (only when video player is visible)
            if (videoContainer.visibility == View.VISIBLE &&
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) &&
                isSeeking) {
                // A key up is consumed only while a seek is running; otherwise it goes on to the
                // default dispatch.
                stopContinuousSeek()
                return true
            }
        }
        
        // Handle back key via dispatchKeyEvent
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // When no video is on screen, the native Back key never reaches the page. A synthetic
            // 'GoBack' keydown is dispatched on document instead, and the key is consumed so
            // default Back handling does not run.
            if (videoContainer.visibility != View.VISIBLE) {
                // Just send GoBack event to WebView - React will stop player and close itself
                logDebug("Back pressed in WebView - injecting GoBack JS event")
                webViewRef?.evaluateJavascript("""(function() {
                    var e = new KeyboardEvent('keydown', {
                        key: 'GoBack',
                        code: 'GoBack',
                        bubbles: true,
                        cancelable: true
                    });
                    document.dispatchEvent(e);
                })();""", null)
                return true
            }
        }
        
        if (action == KeyEvent.ACTION_DOWN) {
            // Log key events when video is playing
            if (videoContainer.visibility == View.VISIBLE) {
                // Past this point a player is on screen, as judged by videoContainer visibility,
                // whatever the value of activePlayer.
                logDebug("dispatchKeyEvent: keyCode=$keyCode, activePlayer=$activePlayer, overlayVisible=${nativeOverlay.isVisible()}")
                
                // Check if ExoPlayer with multiview is active
                if (activePlayer == ActivePlayer.EXOPLAYER && exoPlayerBridge?.isMultiviewActive() == true) {
                    // If overlay is NOT visible, handle navigation
                    if (!nativeOverlay.isVisible()) {
                        // With multiview on and the overlay hidden, Left, Right and Up move slot
                        // focus, while Down, Center and Enter open the menu instead of moving.
                        // Other keys fall through to the overlay.
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                exoPlayerBridge?.moveFocusedSlot(OverlayNavigation.Direction.LEFT)
                                syncMultiviewOverlayState()
                                return true
                            }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                exoPlayerBridge?.moveFocusedSlot(OverlayNavigation.Direction.RIGHT)
                                syncMultiviewOverlayState()
                                return true
                            }
                            KeyEvent.KEYCODE_DPAD_UP -> {
                                exoPlayerBridge?.moveFocusedSlot(OverlayNavigation.Direction.UP)
                                syncMultiviewOverlayState()
                                return true
                            }
                            KeyEvent.KEYCODE_DPAD_DOWN,
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            KeyEvent.KEYCODE_ENTER -> { 
                                syncMultiviewOverlayState()
                                nativeOverlay.showMenu()
                                return true 
                            }
                        }
                    }
                }

                // Let NativeOverlay try to handle the key (menu visible etc)
                if (nativeOverlay.handleKeyEvent(keyCode)) {
                    logDebug("Key handled by NativeOverlay")
                    return true
                }
                
                // Handle other player state logic (seek bar fallback)
                when (keyCode) {
                    // Back reaches this branch only when the overlay did not claim it.
                    KeyEvent.KEYCODE_BACK -> {
                        // Back key stops playback
                        logDebug("Back pressed - stopping active player: $activePlayer")
                        
                        // Cancel any running seek without a final seek
                        if (isSeeking) {
                            // Unlike stopContinuousSeek, no final seek is sent; the player stays
                            // wherever the last tick left it.
                            isSeeking = false
                            seekHandler.removeCallbacks(seekTickRunnable)
                            nativeOverlay.hideSeekBar()
                        }
                        
                        when (activePlayer) {
                            ActivePlayer.EXOPLAYER -> exoPlayerBridge?.stop()
                            ActivePlayer.VLC -> vlcPlayerBridge?.stop()
                            else -> {}
                        }
                        activePlayer = ActivePlayer.NONE
                        // Only the native side is reset here. Unlike onExitVideo, no 'exitVideo'
                        // event is sent to the page.
                        nativeOverlay.clearForStop()
                        return true
                    }
                    // Toggles from the player's reported state; a missing bridge reads as not
                    // playing, so resume is attempted.
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        when (activePlayer) {
                            ActivePlayer.EXOPLAYER -> {
                                val isPlaying = exoPlayerBridge?.isPlaying() ?: false
                                if (isPlaying) exoPlayerBridge?.pause() else exoPlayerBridge?.resume()
                            }
                            ActivePlayer.VLC -> {
                                val isPlaying = vlcPlayerBridge?.isPlaying() ?: false
                                if (isPlaying) vlcPlayerBridge?.pause() else vlcPlayerBridge?.resume()
                            }
                            else -> {}
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (activePlayer == ActivePlayer.VLC) {
                            // Only the first down starts a seek. Auto-repeat downs are still
                            // consumed so they do not reach the WebView while the tick loop runs.
                            if (event.repeatCount == 0) startContinuousSeek(forward = true)
                            return true
                        }
                        // ExoPlayer consumes the key without seeking. With no active player this
                        // returns false directly, skipping the default dispatch, so the WebView
                        // does not get the key either.
                        return activePlayer == ActivePlayer.EXOPLAYER
                    }
                    KeyEvent.KEYCODE_MEDIA_REWIND,
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (activePlayer == ActivePlayer.VLC) {
                            if (event.repeatCount == 0) startContinuousSeek(forward = false)
                            return true
                        }
                        return activePlayer == ActivePlayer.EXOPLAYER
                    }
                }
            }
        }
        
        // Keys not claimed above, and all keys while no video shows (except Back), go on to the
        // WebView.
        return super.dispatchKeyEvent(event)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Native logs can contain backend, EPG, cache, or cloud-related
        // values, so Media3 diagnostics stay disabled.
        Media3Log.setLogLevel(Media3Log.LOG_LEVEL_OFF)

        // commit writes the palette synchronously, so it is on disk when the write lambda returns.
        val preferences = getSharedPreferences("native_appearance", MODE_PRIVATE)
        val readPalette = { preferences.getString("palette", null) }
        nativeThemeCache = NativeThemeCache(
            readPalette,
            { json ->
                preferences.edit()
                    .putString("palette", json)
                    .commit()
            },
        )
        // Any failure falls back to the default theme. Example: a non-string value stored under
        // "palette" makes getString throw ClassCastException, which is caught here.
        nativeTheme = try {
            val json = readPalette()
            if (json != null) NativeTheme.Companion.fromJson(json) else NativeTheme.refinedNavyTheme
        } catch (e: JSONException) {
            Log.w(TAG, LogSafety.redactSensitive("Invalid cached native theme JSON; using default"))
            NativeTheme.refinedNavyTheme
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, LogSafety.redactSensitive("Invalid cached native theme; using default"))
            NativeTheme.refinedNavyTheme
        } catch (e: SecurityException) {
            Log.w(TAG, LogSafety.redactSensitive("Native theme cache unavailable; using default"))
            NativeTheme.refinedNavyTheme
        } catch (e: ClassCastException) {
            Log.w(TAG, LogSafety.redactSensitive("Invalid native theme cache value; using default"))
            NativeTheme.refinedNavyTheme
        }
        // Both backgrounds are set before super.onCreate, so the theme color is already in place
        // when TauriActivity builds its views.
        window.decorView.setBackgroundColor(nativeTheme.backgroundColor)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Draw behind the system bars using the default bar styles.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        // Get the content view (root container)
        val rootView = window.decorView.findViewById<FrameLayout>(
            android.R.id.content
        )
        rootView.setBackgroundColor(nativeTheme.backgroundColor)
        
        // Create video container (initially hidden, sibling of the WebView)
        videoContainer = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
            setBackgroundColor(android.graphics.Color.BLACK)
            // Kept unfocusable so DPAD focus never lands on the video area; all player keys come
            // through dispatchKeyEvent instead.
            isFocusable = false
            isFocusableInTouchMode = false
        }

        // Overlay actions come back to this activity through the OverlayListener methods below.
        nativeOverlay = NativeOverlay(this, nativeTheme).apply {
            listener = this@MainActivity
        }
        
        // Add video container to the root view; it is moved below the WebView
        // once the WebView has been created.
        rootView.addView(videoContainer)
        nativeOverlay.anchorView = rootView

        // Starts the idle loop; the first check runs one minute after creation.
        inactivityHandler.postDelayed(inactivityCheckRunnable, INACTIVITY_CHECK_INTERVAL_MS)
    }
    
    /**
     * Called when the WebView is created by TauriActivity.
     * This is where we add video container, overlay, and register the bridges.
     */
    override fun onWebViewCreate(webView: WebView) {
        // Paint the WebView background with the native theme color.
        webView.setBackgroundColor(nativeTheme.backgroundColor)

        // Configure WebView
        webView.settings.apply {
            // JavaScript and DOM storage are needed by the bridges and the page.
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets page media start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
            // In compatibility mode the page may load some insecure content alongside secure
            // content.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = true
            // Fixed text zoom so CSS responsive scaling works properly
            textZoom = 100
        }
        
        // Get the content view (root container)
        val rootView = window.decorView.findViewById<FrameLayout>(
            android.R.id.content
        )
        
        // Move the video container below the WebView
        // The order of addition determines z-order: first added = bottom layer
        rootView.removeView(videoContainer)
        // Views added to a FrameLayout later are drawn on top, so index 0 places the video below
        // the WebView.
        rootView.addView(videoContainer, 0) // Add at index 0 (bottom)
        
        // Set again after the restacking, pointing at the same root view.
        nativeOverlay.anchorView = rootView
        
        // Initialize ExoPlayer bridge
        exoPlayerBridge = ExoPlayerBridge(this, webView, videoContainer, nativeTheme)
        // The second argument is the global name the page calls. Android exposes injected objects
        // only after the page next loads, so these must be registered before the frontend reads
        // them.
        webView.addJavascriptInterface(exoPlayerBridge!!, "ExoPlayerBridge")
        // Gives the page the shutdown handshake, activity reporting and runtime theme changes
        // defined in AppLifecycleBridge.
        webView.addJavascriptInterface(AppLifecycleBridge(), "AppLifecycleBridge")
        // Soft keyboard control for the WebView
        webView.addJavascriptInterface(KeyboardBridge(webView), "KeyboardBridge")

        // Expose the Android Keystore bridge. Construction can throw on devices
        // without working key storage; guard so that never prevents the WebView
        // bootstrap.
        runCatching { KeystoreBridge(this) }
            .onSuccess { webView.addJavascriptInterface(it, "KeystoreBridge") }
            .onFailure { logDebug("Keystore unavailable: ${it.javaClass.simpleName}") }
        
        // Store WebView reference for JavaScript execution and navigation
        webViewRef = webView

        // Replace any previous update bridge.
        updateBridge?.destroy()
        // Runs just before the package installer opens. Stopping playback also resets the idle
        // clock if playback had been active.
        updateBridge = UpdateBridge(this, webView, {
            // Stop players and clear the WebView cache before the package
            // installer takes over.
            logDebug("Opening APK installer; stopping players and clearing WebView cache")
            exoPlayerBridge?.stop()
            vlcPlayerBridge?.stop()
            setPlaybackActive(false)
            webViewRef?.clearCache(true)
        })
        webView.addJavascriptInterface(updateBridge!!, "UpdateBridge")

        // Any previous StorageBridge is destroyed before a new one is bound to this WebView.
        storageBridge?.destroy()
        storageBridge = StorageBridge(this, webView)
        webView.addJavascriptInterface(storageBridge!!, "StorageBridge")

        // Wire up ExoPlayer bridge to overlay
        exoPlayerBridge?.setNativeOverlay(nativeOverlay)

        // Set up callbacks
        exoPlayerBridge?.onPlayStarted = {
            // Marks ExoPlayer as the active player and hides VLC's views, so only one player's
            // surface is visible, then syncs multiview state.
            logDebug("ExoPlayer playback started - setting active player to EXOPLAYER")
            activePlayer = ActivePlayer.EXOPLAYER
            vlcPlayerBridge?.hideVideoViews()
            syncMultiviewOverlayState()
        }
        // Reports from a player that is not active are ignored. Example: a VLC instance finishing
        // after ExoPlayer took over cannot clear ExoPlayer's playback flag.
        exoPlayerBridge?.onPlaybackActivityChanged = { active ->
            if (activePlayer == ActivePlayer.EXOPLAYER) setPlaybackActive(active)
        }
        
        // Initialize ExoPlayer bridge
        exoPlayerBridge?.initialize()
        
        // Inject VLC bridge
        vlcPlayerBridge = VLCPlayerBridge(this, webView, videoContainer, nativeTheme)
        // Registered under its own global name, beside the ExoPlayer bridge.
        webView.addJavascriptInterface(vlcPlayerBridge!!, "VLCPlayerBridge")

        // Wire up VLC bridge to overlay
        vlcPlayerBridge?.setNativeOverlay(nativeOverlay)

        // Set up VLC callbacks
        vlcPlayerBridge?.setOnPlayStarted {
            // Mirrors the ExoPlayer callback: VLC becomes active and ExoPlayer's views are hidden.
            // Multiview state is not synced on this path.
            logDebug("VLC playback started - setting active player to VLC")
            activePlayer = ActivePlayer.VLC
            exoPlayerBridge?.hideVideoViews()
        }
        // Same filter as the ExoPlayer callback, keyed to VLC.
        vlcPlayerBridge?.setOnPlaybackActivityChanged { active ->
            if (activePlayer == ActivePlayer.VLC) setPlaybackActive(active)
        }

        // Initialize VLC bridge
        vlcPlayerBridge?.initialize()

        // Both bridges have now been created, wired to the overlay and initialized.
        logDebug("Both ExoPlayer and VLC bridges initialized")

        // Notify the frontend that the native theme is ready.
        webView.post {
            // Posted to the WebView's queue so it runs after the current UI work. The page listens
            // for 'norsatecNativeThemeReady' to know AppLifecycleBridge.setTheme is available.
            notifyThemeReady(webView)
        }
    }
    
    // ============================================
    // NativeOverlay.OverlayListener implementation
    // ============================================
    
    override fun onPlayNextEpisode() {
        // Picking the next episode is left to the page; native code only relays the request.
        logDebug("onPlayNextEpisode")
        // Notify JS to fetch next episode
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { action: 'playNextEpisode' }
                }));
            })();""", null)
    }
    
    /**
     * Only the page is told; no native player state changes here.
     */
    override fun onCancelNextEpisode() {
        logDebug("onCancelNextEpisode")
        // Notify JS
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { action: 'cancelNextEpisode' }
                }));
            })();""", null)
    }
    
    /**
     * Clears native state the same way as the Back key fallback, and also sends 'exitVideo' so the
     * page can drop its player state.
     */
    override fun onExitVideo() {
        logDebug("onExitVideo - stopping active player: $activePlayer")
        
        // Stop the active player
        when (activePlayer) {
            ActivePlayer.EXOPLAYER -> exoPlayerBridge?.stop()
            ActivePlayer.VLC -> vlcPlayerBridge?.stop()
            ActivePlayer.NONE -> {}
        }
        activePlayer = ActivePlayer.NONE
        nativeOverlay.clearForStop()
        
        // Notify JS to clear player state
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { action: 'exitVideo' }
                }));
            })();""", null)
    }

    /**
     * The page is sent only the action, not the new playing state, so it has to track that itself.
     */
    override fun onTogglePlayPause() {
        logDebug("onTogglePlayPause: activePlayer=$activePlayer")

        // 1. Toggle local player state
        when (activePlayer) {
            ActivePlayer.EXOPLAYER -> {
                val isPlaying = exoPlayerBridge?.isPlaying() ?: false
                if (isPlaying) exoPlayerBridge?.pause() else exoPlayerBridge?.resume()
            }
            ActivePlayer.VLC -> {
                val isPlaying = vlcPlayerBridge?.isPlaying() ?: false
                if (isPlaying) vlcPlayerBridge?.pause() else vlcPlayerBridge?.resume()
            }
            ActivePlayer.NONE -> {}
        }

        // 2. Sync with WebView (for UI updates)
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { action: 'togglePlayPause' }
                }));
            })();""", null)
    }
    
    /**
     * Cycles through VLC subtitle tracks in the order the bridge lists them. ExoPlayer and no
     * player do nothing here.
     */
    override fun onCycleSubtitleTrack() {
        logDebug("onCycleSubtitleTrack: activePlayer=$activePlayer")
        
        try {
            when (activePlayer) {
                ActivePlayer.EXOPLAYER -> {
                    // ExoPlayer subtitle cycling not implemented
                }
                ActivePlayer.VLC -> {
                    // Debounce: prevent rapid double-clicks
                    val now = System.currentTimeMillis()
                    // Example: a press 300 ms after the last cycle returns here without changing
                    // the track.
                    if (now - lastSubtitleCycleMs < SUBTITLE_CYCLE_DEBOUNCE_MS) {
                        logDebug("Subtitle cycle debounced")
                        return
                    }
                    lastSubtitleCycleMs = now
                    
                    // Get available subtitle tracks from VLC (JSON: [{"id":-1,"name":"Disable"},{"id":0,"name":"English"}])
                    val tracksJson = vlcPlayerBridge?.getSubtitleTracksInfo() ?: "[]"
                    val currentTrackId = vlcPlayerBridge?.getActiveSubtitleTrack() ?: -1
                    logDebug("Subtitle tracks JSON: $tracksJson, currentTrackId=$currentTrackId")
                    
                    // Parse tracks using regex (simple JSON parsing for our format)
                    val tracks = mutableListOf<Int>()
                    val trackNames = mutableListOf<String>()
                    // Matches only objects with exactly id then name; entries in any other shape
                    // are skipped. A name that contains a double quote cannot match.
                    val regex = """\{"id":\s*(-?\d+),\s*"name":\s*"([^"]*)"\}""".toRegex()
                    
                    regex.findAll(tracksJson).forEach { match ->
                        val id = match.groupValues[1].toInt()
                        val name = match.groupValues[2]
                        // If an id appears twice, only its first name is kept.
                        if (!tracks.contains(id)) {
                            tracks.add(id)
                            trackNames.add(name)
                        }
                    }
                    
                    if (tracks.isEmpty()) {
                        logDebug("No subtitle tracks available")
                        nativeOverlay.updateSubtitleLabel("None")
                        return
                    }
                    
                    logDebug("Parsed ${tracks.size} subtitle tracks: ${tracks.zip(trackNames)}")
                    
                    // Find current index and calculate next
                    val currentIndex = tracks.indexOf(currentTrackId)
                    // Wraps to the first track after the last one or when the current id is not
                    // listed. Example: tracks [-1, 0, 2] with current 2 goes to -1; current 5 also
                    // goes to -1.
                    val nextIndex = if (currentIndex < 0 || currentIndex >= tracks.size - 1) {
                        0
                    } else {
                        currentIndex + 1
                    }
                    
                    val nextTrackId = tracks[nextIndex]
                    val nextTrackName = trackNames[nextIndex]
                    
                    logDebug("Cycling subtitle: $currentTrackId -> $nextTrackId ($nextTrackName)")
                    
                    // Set the track
                    vlcPlayerBridge?.setSubtitleTrack(nextTrackId)
                    
                    // Update UI label
                    nativeOverlay.updateSubtitleLabel(nextTrackName)
                    
                }
                ActivePlayer.NONE -> {}
            }
        } catch (e: Exception) {
            Log.e(TAG, LogSafety.describeError("onCycleSubtitleTrack crashed", e))
            nativeOverlay.updateSubtitleLabel("Error")
        }
    }
    
    override fun onToggleFavorite() {
        // The focused multiview slot, or 0 when there is no ExoPlayer bridge; the page decides
        // what to favorite.
        val targetSlot = exoPlayerBridge?.getFocusedSlotIndex() ?: 0
        logDebug("onToggleFavorite targetSlot=$targetSlot")
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { action: 'toggleFavorite', targetSlotIndex: $targetSlot }
                }));
            })();""", null)
    }
    
    /**
     * Progress polling runs only while the VOD menu is visible. Other overlay modes leave polling
     * alone.
     */
    override fun onMenuVisibilityChanged(visible: Boolean, mode: NativeOverlay.OverlayMode) {
        logDebug("onMenuVisibilityChanged: visible=$visible, mode=$mode, activePlayer=$activePlayer")
        
        // Start/stop progress updates when menu visibility changes for VOD/Series
        if (mode == NativeOverlay.OverlayMode.VOD) {
            if (activePlayer == ActivePlayer.VLC) {
                if (visible) {
                    vlcPlayerBridge?.startProgressUpdates()
                } else {
                    vlcPlayerBridge?.stopProgressUpdates()
                }
            } else if (activePlayer == ActivePlayer.EXOPLAYER) {
                if (visible) {
                    exoPlayerBridge?.startProgressUpdates()
                } else {
                    exoPlayerBridge?.stopProgressUpdates()
                }
            }
        }
    }
    
    /**
     * Speed is inserted as Kotlin's Float text, for example 1.5, and the page is notified
     * whichever player is active.
     */
    override fun onSetPlaybackSpeed(speed: Float) {
        logDebug("onSetPlaybackSpeed: speed=$speed, activePlayer=$activePlayer")
        
        // Apply speed to native player
        when (activePlayer) {
            ActivePlayer.EXOPLAYER -> {
                // ExoPlayer playback speed is not applied natively
            }
            ActivePlayer.VLC -> {
                vlcPlayerBridge?.setPlaybackSpeed(speed)
            }
            ActivePlayer.NONE -> {}
        }
        
        // Notify WebView
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { action: 'setPlaybackSpeed', speed: $speed }
                }));
            })();""", null)
    }

    override fun onRemoveScreen(slotIndex: Int) {
        logDebug("onRemoveScreen: slot=$slotIndex")

        // A missing bridge counts as one slot, so removal is blocked. Example: with 2 active slots
        // the slot is removed; with 1 it is refused and the overlay is resynced so it stays
        // consistent.
        if ((exoPlayerBridge?.getActiveSlotCount() ?: 1) <= 1) {
            logDebug("onRemoveScreen: blocked for last active slot=$slotIndex")
            syncMultiviewOverlayState()
            return
        }

        exoPlayerBridge?.removeSlot(slotIndex)
        syncMultiviewOverlayState()

        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { action: 'removeScreen', targetSlotIndex: $slotIndex }
                }));
            })();""", null)
    }

    override fun onMakeLarge(slotIndex: Int) {
        logDebug("onMakeLarge: slot=$slotIndex")

        // No page event or overlay sync is sent here.
        exoPlayerBridge?.promoteSlot(slotIndex)
    }

    /**
     * First of three picker steps: playlist, then category, then channel. Each request carries
     * requestId and targetSlotIndex so the page's data can be matched to the picker that asked for
     * it.
     */
    override fun onOpenChannelPicker(
        targetSlotIndex: Int,
        pickerIntent: String,
        requestId: Long,
    ) {
        logDebug("onOpenChannelPicker - requesting playlists from React targetSlot=$targetSlotIndex intent=$pickerIntent request=$requestId")
        // Ask React for playlist data
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { 
                        action: 'requestPickerData',
                        step: 'playlist',
                        requestId: $requestId,
                        targetSlotIndex: $targetSlotIndex,
                        pickerIntent: '$pickerIntent'
                    }
                }));
            })();""", null)
    }

    /**
     * playlistId is passed through jsString because it comes from page data and sits inside a
     * quoted literal.
     */
    override fun onRequestCategories(
        playlistId: String,
        targetSlotIndex: Int,
        pickerIntent: String,
        requestId: Long,
    ) {
        logDebug("onRequestCategories: playlistId=$playlistId targetSlot=$targetSlotIndex intent=$pickerIntent request=$requestId")
        // Ask React for category data
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { 
                        action: 'requestPickerData',
                        step: 'category',
                        requestId: $requestId,
                        playlistId: '${jsString(playlistId)}',
                        targetSlotIndex: $targetSlotIndex,
                        pickerIntent: '$pickerIntent'
                    }
                }));
            })();""", null)
    }

    /**
     * Both ids are escaped the same way as in the category request.
     */
    override fun onRequestChannels(
        playlistId: String,
        categoryId: String,
        targetSlotIndex: Int,
        pickerIntent: String,
        requestId: Long,
    ) {
        logDebug("onRequestChannels: playlistId=$playlistId, categoryId=$categoryId targetSlot=$targetSlotIndex intent=$pickerIntent request=$requestId")
        // Ask React for channel data
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { 
                        action: 'requestPickerData',
                        step: 'channel',
                        requestId: $requestId,
                        playlistId: '${jsString(playlistId)}',
                        categoryId: '${jsString(categoryId)}',
                        targetSlotIndex: $targetSlotIndex,
                        pickerIntent: '$pickerIntent'
                    }
                }));
            })();""", null)
    }

    /**
     * streamId is sent as a bare number and the text fields as escaped strings. The page then
     * loads the chosen channel into targetSlotIndex.
     */
    override fun onChannelSelected(
        playlistId: String,
        categoryId: String,
        streamId: Int,
        channelName: String,
        targetSlotIndex: Int,
        pickerIntent: String,
    ) {
        logDebug("onChannelSelected: playlist=$playlistId, category=$categoryId, stream=$streamId, name=$channelName targetSlot=$targetSlotIndex intent=$pickerIntent")
        // Notify React of the selected channel for the target slot
        webViewRef?.evaluateJavascript("""(function() {
                window.dispatchEvent(new CustomEvent('nativeOverlay', {
                    detail: { 
                        action: 'channelSelected',
                        playlistId: '${jsString(playlistId)}',
                        categoryId: '${jsString(categoryId)}',
                        streamId: $streamId,
                        channelName: '${jsString(channelName)}',
                        targetSlotIndex: $targetSlotIndex,
                        pickerIntent: '$pickerIntent'
                    }
                }));
            })();""", null)
    }
    
    /**
     * Clean up resources when the activity is destroyed.
     */
    override fun onDestroy() {
        // Bridges go first, then the seek loop and every inactivity callback, including a pending
        // fail-safe, so nothing fires into released players. Players are nulled so later
        // callbacks' safe calls do nothing.
        super.onDestroy()
        updateBridge?.destroy()
        updateBridge = null
        storageBridge?.destroy()
        storageBridge = null
        
        // Clean up seek handler
        isSeeking = false
        seekHandler.removeCallbacks(seekTickRunnable)
        
        inactivityHandler.removeCallbacksAndMessages(null)

        nativeOverlay.destroy()
        exoPlayerBridge?.release()
        exoPlayerBridge = null
        vlcPlayerBridge?.release()
        vlcPlayerBridge = null
        activePlayer = ActivePlayer.NONE
    }
    
    /**
     * Removing before reposting keeps a single copy of the check in the queue. If the limit passed
     * while the activity was away, shutdown starts at once instead of a minute later.
     */
    override fun onResume() {
        super.onResume()
        // Resume update polling
        updateBridge?.resume()

        // Check inactivity right away when returning to the foreground.
        inactivityHandler.removeCallbacks(inactivityCheckRunnable)
        val inactiveMs = SystemClock.elapsedRealtime() - lastUserActivityElapsedMs
        if (!playbackActive && inactiveMs >= INACTIVITY_TIMEOUT_MS) {
            beginInactivityShutdown()
        } else {
            inactivityHandler.postDelayed(inactivityCheckRunnable, INACTIVITY_CHECK_INTERVAL_MS)
        }
    }

    /**
     * Pausing clears the playback flag, so the idle clock starts from the pause and a backgrounded
     * session can still reach the timeout.
     */
    override fun onPause() {
        super.onPause()
        // Stop update polling
        updateBridge?.pause()

        // Pause the active player; playback no longer counts as active.
        when (activePlayer) {
            ActivePlayer.EXOPLAYER -> exoPlayerBridge?.pause()
            ActivePlayer.VLC -> vlcPlayerBridge?.pause()
            else -> {}
        }
        setPlaybackActive(false)
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so each one posts its UI
     * work to the main thread.
     */
    inner class AppLifecycleBridge {
        @JavascriptInterface
        fun completeInactivityCleanup() {
            // The page calls this once it has handled 'norsatecInactivityTimeout', which finishes
            // sooner than the 15 s fail-safe.
            runOnUiThread { finishAfterInactivity() }
        }

        @JavascriptInterface
        fun reportActivity() {
            // Lets activity on the page side, such as pointer use, hold off the idle shutdown.
            runOnUiThread { recordUserActivity() }
        }

        /**
         * Parsing runs on the bridge thread, so an invalid theme returns false to JavaScript
         * synchronously. A valid one returns true before the main-thread update runs, which
         * applies the theme to the backgrounds, the overlay and both players, then saves it.
         */
        @JavascriptInterface
        fun setTheme(json: String): Boolean {
            val theme = try {
                NativeTheme.Companion.fromJson(json)
            } catch (e: JSONException) {
                Log.w(TAG, "Rejected invalid native theme JSON")
                return false
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, LogSafety.describeError("Rejected invalid native theme", e))
                return false
            }
            runOnUiThread(UiActionTask(0, this@MainActivity, theme))
            return true
        }
    }

    /**
     * Both calls post onto the WebView's thread, because the input method manager has to be used
     * from the UI thread.
     */
    inner class KeyboardBridge(val webView: WebView) {
        val activity get() = this@MainActivity

        @JavascriptInterface
        fun hide() {
            webView.post {
                val inputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The window token identifies the WebView's window; flag 0 requests a plain hide.
                inputMethodManager.hideSoftInputFromWindow(webView.windowToken, 0)
            }
        }

        @JavascriptInterface
        fun show() {
            webView.post {
                // Focus comes first, because showSoftInput only acts on the view that currently
                // has input focus.
                webView.requestFocus()
                val inputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}

/*
 * Starts playback of one URL on the bridge, creating VLC first if it is missing. A request for a
 * URL that is already preparing is dropped, and a different earlier stream is stopped. Then it
 * resets the per-session state, shows the container and loading overlay, and reports the start
 * with a new session id. Last, it stores the pending play fields and posts a follow-up task to the
 * main handler. Any exception hides the failed playback and sends an onError message to the
 * frontend.
 */
package com.norsatec.player

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject

internal class PlayStartAction(
    private val bridge: VLCPlayerBridge,
    private val url: String,
    private val language: String,
    private val filename: String,
    private val title: String,
) : () -> Unit {

    override fun invoke() {
        try {
            bridge.cancelPendingRetry()
            bridge.ensureAudioOutputModeApplied()

            // VLC is created when the bridge was never initialized or either player object is
            // null.
            if (!bridge.isInitialized || bridge.libVLC == null || bridge.mediaPlayer == null) {
                VLCPlayerBridge.log("VLC not initialized - initializing now")
                bridge.createVLCAndViews()
                // The flag is set only after creation returns; if creation throws, the catch below
                // runs with the flag unchanged.
                bridge.isInitialized = true
            }

            // The if/else yields a Boolean and takeIf drops false, so the also-block runs only for
            // a non-duplicate request. For example, play(A) while A is still preparing is ignored,
            // but play(A) after preparing has ended runs again.
            if (url == bridge.currentUrl && bridge.isPreparingPlayback) {
                VLCPlayerBridge.log("Ignoring duplicate play() for same URL")
                false
            } else {
                true
            }.takeIf { it }?.also {
                // The previous player is stopped only when switching between two different URLs,
                // and the suppress flag is set before stop() is called.
                if (bridge.currentUrl != null && bridge.currentUrl != url) {
                    VLCPlayerBridge.log("New URL - stopping previous playback")
                    bridge.suppressNextStoppedEvent = true
                    bridge.mediaPlayer?.stop()
                }

                // Each accepted request takes a new session id, which is sent to the frontend and
                // stored as pendingPlaySessionId.
                val playbackSessionId = bridge.nextPlaybackSession("play")
                bridge.currentUrl = url
                bridge.isPreparingPlayback = true
                bridge.hasReceivedFirstFrame = false
                bridge.isStopping = false
                bridge.lastTimeNotifyMs = 0L
                bridge.startIssuedSessionId = 0L
                // A blank language falls back to "en". A blank filename becomes null, so the log
                // shows "(none)".
                bridge.pendingSubtitleLanguage = if (language.isBlank()) "en" else language
                bridge.pendingSubtitleFilename = filename.takeIf { it.isNotBlank() }
                VLCPlayerBridge.log(
                    "Subtitle lookup prepared: filename=${bridge.pendingSubtitleFilename ?: "(none)"}, " +
                        "language=${bridge.pendingSubtitleLanguage}"
                )

                bridge.onPlayStarted?.invoke()
                bridge.requestAudioFocus()

                bridge.videoContainer.keepScreenOn = true
                bridge.mediaPlayer?.setEventListener(bridge.mediaPlayerEventListener)

                // When the container has no parent and the context is an Activity with a content
                // frame, the container is re-added there; otherwise it stays detached.
                val parent = bridge.videoContainer.parent
                val activity = bridge.context as? Activity
                val rootView = activity?.window?.decorView?.findViewById<FrameLayout>(android.R.id.content)
                if (parent == null && rootView != null) {
                    VLCPlayerBridge.log("videoContainer was detached - re-attaching")
                    rootView.addView(bridge.videoContainer)
                }

                bridge.loadingOverlay?.updateStatus("Loading stream...", title)
                bridge.hideSeekOverlay()
                bridge.showLoadingOverlay()
                bridge.loadingOverlay?.bringToFront()
                bridge.videoContainer.bringToFront()

                bridge.videoContainer.visibility = View.VISIBLE
                bridge.videoContainer.setBackgroundColor(Color.BLACK)
                bridge.videoContainer.requestLayout()
                bridge.ensureSurfaceInContainer()

                bridge.nativeOverlay?.setTitle(title)
                bridge.notifyFrontend(
                    "onPlaybackStarted",
                    JSONObject()
                        .put("title", title)
                        .put("sessionId", playbackSessionId)
                        .toString()
                )

                // These fields are filled before the post below, so they are already set when the
                // posted task runs.
                bridge.pendingPlayUrl = url
                bridge.pendingPlayTitle = title
                bridge.pendingPlaySessionId = playbackSessionId

                bridge.mainHandler.post(VlcActionTask(bridge, 18))
            }
        } catch (e: Exception) {
            Log.e("VLCPlayerBridge", LogSafety.describeError("Error in play()", e))
            bridge.hideFailedPlayback()
            bridge.notifyFrontend("onError", JSONObject().put("error", LogSafety.describeError("Playback error", e)).toString())
        }
    }
}

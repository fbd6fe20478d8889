/*
 * Global layout listener that waits until the video container has a nonzero width and height. It
 * then unregisters itself so it acts once, and asks the bridge to start pending playback only if
 * the surface view's surface is valid.
 */
package com.norsatec.player

import android.view.ViewTreeObserver

class PlayLayoutListener(private val bridge: VLCPlayerBridge) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = bridge.videoContainer.width
        val h = bridge.videoContainer.height
        val surfaceOk = bridge.surfaceView?.holder?.surface?.isValid == true
        if (w > 0 && h > 0) {
            bridge.videoContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
            if (surfaceOk) {
                bridge.maybeStartPendingPlayback("global-layout")
            } else {
                VLCPlayerBridge.log("Layout done, surface not ready yet")
            }
        }
    }
}

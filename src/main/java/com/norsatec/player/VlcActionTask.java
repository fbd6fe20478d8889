/*
 * Packs many argument-free bridge actions into one Runnable class, with the kind fixed at
 * construction choosing which one run performs. Most kinds forward to one bridge method. Kind 3
 * hides both overlays, and kind 12 only clears isStopping. Any kind above 17 checks whether
 * pending playback can start: that needs a sized video container and a valid surface. Otherwise it
 * logs what is missing, and when the size is still zero it registers a layout listener.
 */
package com.norsatec.player;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Runnable that runs one argument-free [VLCPlayerBridge] action. */
public final class VlcActionTask implements Runnable {
    /** Selects the `runXxx` method body in this combined Runnable. */
    public final int kind;

    public final VLCPlayerBridge bridge;

    public VlcActionTask(VLCPlayerBridge b, int kind) {
        this.kind = kind;
        this.bridge = b;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kinds 0 and 1 make the same call.
            case 0: bridge.showLoadingOverlay(); break;
            case 1: bridge.showLoadingOverlay(); break;
            case 2: bridge.showSeekOverlay(); break;
            case 3: bridge.hideLoadingOverlay(); bridge.hideSeekOverlay(); break;
            case 4: bridge.cleanupOnEnd(); break;
            case 5: bridge.hideFailedPlayback(); break;
            case 6: bridge.runDeferredRestart(); break;
            case 7: bridge.updateVideoLayout(); break;
            case 8: bridge.showSubtitleLoadingIndicator(); break;
            case 9: bridge.runHideNextEpisode(); break;
            case 10: bridge.runInitialize(); break;
            case 11: bridge.hideVideoViews(); break;
            // Writes the bridge field directly rather than calling a method.
            case 12: bridge.isStopping = false; break;
            case 13: bridge.runStop(); break;
            case 14: bridge.runRelease(); break;
            case 15: bridge.runCancelNextEpisodeLoading(); break;
            case 16: bridge.runResume(); break;
            case 17: bridge.runPause(); break;
            default: {
                // A zero width or height means the container has not been measured yet.
                int cw = bridge.videoContainer.getWidth();
                int ch = bridge.videoContainer.getHeight();
                // Pending playback starts only once the container has a size and the surface is valid.
                Surface surface = null;
                boolean surfaceReady = false;
                SurfaceView view = bridge.surfaceView;
                if (view != null) {
                    SurfaceHolder holder = view.getHolder();
                    if (holder != null) {
                        surface = holder.getSurface();
                        // A holder can hand back a surface that is not yet valid, and such a
                        // surface does not count as ready.
                        surfaceReady = surface != null && surface.isValid();
                    }
                }
                if (cw > 0 && ch > 0 && surfaceReady) {
                    VLCPlayerBridge.Companion.log("Dimensions + surface ready - checking pending playback");
                    // The tag names this call site for maybeStartPendingPlayback logging and checks.
                    bridge.maybeStartPendingPlayback("layout-post");
                } else if (cw > 0 && ch > 0) {
                    // Unlike the zero-size branch below, this one registers no listener.
                    VLCPlayerBridge.Companion.log("Surface not ready - waiting for surfaceCreated");
                } else {
                    VLCPlayerBridge.Companion.log("Dimensions 0 - waiting for layout");
                    var vto = bridge.videoContainer.getViewTreeObserver();
                    // Each pass through this branch adds a new PlayLayoutListener to the
                    // container's view tree.
                    vto.addOnGlobalLayoutListener(new PlayLayoutListener(bridge));
                }
                break;
            }
        }
    }
}

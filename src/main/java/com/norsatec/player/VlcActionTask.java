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
        // Kinds 0–17 each map to one run method. Any other kind, including a negative one, runs
        // the layout and surface check in default.
        switch (kind) {
            case 0: VLCPlayerBridge.runShowLoading(bridge); break;
            case 1: VLCPlayerBridge.runShowLoadingOnBuffer(bridge); break;
            case 2: VLCPlayerBridge.runShowSeekOverlay(bridge); break;
            case 3: VLCPlayerBridge.runHideOverlays(bridge); break;
            case 4: VLCPlayerBridge.runEndPlaybackCleanup(bridge); break;
            case 5: VLCPlayerBridge.runHideFailedPlayback(bridge); break;
            case 6: VLCPlayerBridge.runDeferredRestart(bridge); break;
            case 7: VLCPlayerBridge.runUpdateVideoLayout(bridge); break;
            case 8: VLCPlayerBridge.runUpdateSubtitleLabel(bridge); break;
            case 9: VLCPlayerBridge.runHideNextEpisode(bridge); break;
            case 10: VLCPlayerBridge.runInitialize(bridge); break;
            case 11: VLCPlayerBridge.runHideVideoViews(bridge); break;
            case 12: VLCPlayerBridge.runClearStopping(bridge); break;
            case 13: VLCPlayerBridge.runStop(bridge); break;
            case 14: VLCPlayerBridge.runRelease(bridge); break;
            case 15: VLCPlayerBridge.runCancelNextEpisodeLoading(bridge); break;
            case 16: VLCPlayerBridge.runResume(bridge); break;
            case 17: VLCPlayerBridge.runPause(bridge); break;
            default: {
                var bg = bridge;
                // Width and height stay 0 until the container has been laid out.
                int cw = bg.videoContainer.getWidth();
                int ch = bg.videoContainer.getHeight();
                // Pending playback starts only once the container has a size and the surface is valid.
                Surface surface = null;
                boolean surfaceReady = false;
                SurfaceView view = bg.surfaceView;
                if (view != null) {
                    SurfaceHolder holder = view.getHolder();
                    if (holder != null) {
                        surface = holder.getSurface();
                        // A surface can exist before it is usable, so isValid is checked and not
                        // just non-null.
                        surfaceReady = surface != null && surface.isValid();
                    }
                }
                if (cw > 0 && ch > 0 && surfaceReady) {
                    VLCPlayerBridge.Companion.log(VLCPlayerBridge.Companion, "Dimensions + surface ready - checking pending playback");
                    // The tag names this call site for maybePendingPlayback logging and checks.
                    bg.maybeStartPendingPlayback("layout-post");
                } else if (cw > 0 && ch > 0) {
                    VLCPlayerBridge.Companion.log(VLCPlayerBridge.Companion, "Surface not ready - waiting for surfaceCreated");
                } else {
                    VLCPlayerBridge.Companion.log(VLCPlayerBridge.Companion, "Dimensions 0 - waiting for layout");
                    // Waits for the next layout pass through a global layout listener instead of
                    // posting again.
                    var vto = bg.videoContainer.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new VLCPlayerBridge$play$1$1$3$1(bg));
                }
                break;
            }
        }
    }
}

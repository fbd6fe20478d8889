/*
 * A Runnable that invokes one no-argument ExoPlayerBridge method, such as showing or hiding an
 * overlay, pausing, stopping or releasing, chosen by the action code it was built with; each run
 * makes one call and keeps no other state.
 */
package com.norsatec.player;

public final class ExoPlayerTask implements Runnable {

    public final int action;
    public final ExoPlayerBridge bridge;

    @Override
    public final void run() {
        switch(this.action) {
            case 0:
                this.bridge.hideLoadingOverlay();
                break;
            case 1:
                this.bridge.showLoadingOverlay();
                break;
            case 2:
                this.bridge.startPlaybackOnMainThread();
                break;
            case 3:
                this.bridge.hideVideoViews();
                break;
            case 4:
                this.bridge.showSeekOverlay();
                break;
            case 5:
                this.bridge.initialize();
                break;
            case 6:
                this.bridge.release();
                break;
            case 7:
                this.bridge.pause();
                break;
            case 8:
                this.bridge.stop();
                break;
            case 9:
                this.bridge.hideSeekOverlay();
                break;
            default:
                // Codes 0 to 9 each map to one method above; any other value, 10 or negative
                // alike, calls resume.
                this.bridge.resume();
        }
    }

    public ExoPlayerTask(int action, ExoPlayerBridge bridge) {
        this.action = action;
        this.bridge = bridge;
    }
}

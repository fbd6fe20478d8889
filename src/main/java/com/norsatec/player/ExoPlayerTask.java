package com.norsatec.player;

public final class ExoPlayerTask implements Runnable {

    public final int action;
    public final ExoPlayerBridge bridge;

    @Override
    public final void run() {
        switch(this.action) {
            case 0:
                ExoPlayerBridge.hideLoadingOverlayOnMainThread(this.bridge);
                break;
            case 1:
                ExoPlayerBridge.showLoadingOverlayOnMainThread(this.bridge);
                break;
            case 2:
                ExoPlayerBridge.startPlaybackOnMainThread(this.bridge);
                break;
            case 3:
                ExoPlayerBridge.hideVideoViewsOnMainThread(this.bridge);
                break;
            case 4:
                ExoPlayerBridge.showSeekOverlayOnMainThread(this.bridge);
                break;
            case 5:
                ExoPlayerBridge.initializeOnMainThread(this.bridge);
                break;
            case 6:
                ExoPlayerBridge.releaseOnMainThread(this.bridge);
                break;
            case 7:
                ExoPlayerBridge.pauseOnMainThread(this.bridge);
                break;
            case 8:
                ExoPlayerBridge.stopOnMainThread(this.bridge);
                break;
            case 9:
                ExoPlayerBridge.hideSeekOverlayOnMainThread(this.bridge);
                break;
            default:
                ExoPlayerBridge.resumeOnMainThread(this.bridge);
        }
    }

    public ExoPlayerTask(int action, ExoPlayerBridge bridge) {
        this.action = action;
        this.bridge = bridge;
    }
}

package com.norsatec.player;

public final class ExoPlayerIntTask implements Runnable {

    public final int action;
    public final int value;
    public final ExoPlayerBridge bridge;

    @Override
    public final void run() {
        switch(this.action) {
            case 0:
                ExoPlayerBridge.removeSlotOnMainThread(this.value, this.bridge);
                break;
            case 1:
                ExoPlayerBridge.setPickerOpacityOnMainThread(this.value, this.bridge);
                break;
            case 2:
                ExoPlayerBridge.promoteSlotOnMainThread(this.value, this.bridge);
                break;
            default:
                ExoPlayerBridge.setAvailablePlaylistCountOnMainThread(this.value, this.bridge);
        }
    }

    public ExoPlayerIntTask(int value, ExoPlayerBridge bridge) {
        this.action = 0;
        this.value = value;
        this.bridge = bridge;
    }

    public ExoPlayerIntTask(ExoPlayerBridge bridge, int value, int action) {
        this.action = action;
        this.bridge = bridge;
        this.value = value;
    }
}

/*
 * A Runnable that passes one stored integer to an ExoPlayerBridge method picked by an action code;
 * each run makes that single call.
 */
package com.norsatec.player;

public final class ExoPlayerIntTask implements Runnable {

    public final int action;
    public final int value;
    public final ExoPlayerBridge bridge;

    @Override
    public final void run() {
        switch(this.action) {
            case 0:
                this.bridge.removeSlot(this.value);
                break;
            case 1:
                this.bridge.setPickerOpacity(this.value);
                break;
            case 2:
                this.bridge.promoteSlot(this.value);
                break;
            default:
                // Every action other than 0, 1 or 2 falls here, negative codes included.
                this.bridge.setAvailablePlaylistCount(this.value);
        }
    }

    /**
     * Always sets action 0, so run removes the slot numbered value.
     */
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

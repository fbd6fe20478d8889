/*
 * Runs one bridge action that takes a long, chosen by kind. Kinds 0 to 2 call
 * runFirstFrameFromVout, runFirstFrameFromTimeChanged and runStartupSoftTimeout. Any other kind
 * calls runSeekTo, in each case with value.
 */
package com.norsatec.player;

/** Runnable that runs one [VLCPlayerBridge] action with a long argument. */
public final class VlcLongTask implements Runnable {
    /** Selects the `runXxx` method body in this combined Runnable. */
    public final int kind;

    public final long value;
    public final VLCPlayerBridge bridge;

    public VlcLongTask(VLCPlayerBridge bridge, long value, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Sets the same fields as the other constructor with the first two parameters swapped, so
     * either argument order builds an identical task.
     */
    public VlcLongTask(long value, VLCPlayerBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: bridge.runFirstFrameFromVout(value); break;
            case 1: bridge.runFirstFrameFromTimeChanged(value); break;
            case 2: {
                bridge.runStartupSoftTimeout(value);
                break;
            }
            // Every kind outside 0 to 2 seeks, including negative ones.
            default: {
                bridge.runSeekTo(value);
                break;
            }
        }
    }
}

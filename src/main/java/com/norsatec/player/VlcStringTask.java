package com.norsatec.player;

/** Runnable that runs one [VLCPlayerBridge] action with a string argument. */
public final class VlcStringTask implements Runnable {
    /** Selects the `runXxx` method body in this combined Runnable. */
    public final int kind;

    public final String value;
    public final VLCPlayerBridge bridge;

    public VlcStringTask(VLCPlayerBridge b, String v) {
        this.kind = 0; // 0 -> runShowNextEpisodeLoading
        this.value = v;
        this.bridge = b;
    }

    /**
     * Arguments are bridge, then value, then kind, and kind picks the action in run().
     */
    public VlcStringTask(VLCPlayerBridge bridge, String value, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kinds other than 0–2 run runShowStillWatching, so an unknown kind still runs an action
        // instead of being ignored.
        switch (kind) {
            case 0:
                bridge.runShowNextEpisodeLoading(value);
                break;
            case 1: bridge.configureAudioOutput(value); break;
            case 2: bridge.runShowNextEpisode(value); break;
            default: bridge.runShowStillWatching(value); break;
        }
    }
}

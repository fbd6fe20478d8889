package com.norsatec.player;

/** Runnable that runs one [VLCPlayerBridge] action with a boolean argument. */
public final class VlcFlagTask implements Runnable {
    /** Selects the `runXxx` method body in this combined Runnable. */
    public final int kind;

    public final VLCPlayerBridge bridge;
    public final boolean flag;

    public VlcFlagTask(VLCPlayerBridge bridge, boolean flag, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Only kind 0 sets the favorite state; every other kind sets has-next-episode.
        switch (kind) {
            case 0: bridge.runSetFavoriteState(flag); break;
            default: bridge.runSetHasNextEpisode(flag); break;
        }
    }
}

/*
 * Hands a list and a session id to the NativeOverlay of an ExoPlayerBridge, picking playlists,
 * categories or channels by kind. The overlay is read when the task runs, not when it is built, so
 * a task that runs while the overlay is null does nothing.
 */
package com.norsatec.player;

import java.util.List;

public final class PlayerListTask implements Runnable {
    public final int kind;
    public final ExoPlayerBridge bridge;

    public final List items;
    public final long sessionId;

    /**
     * Pass the list first and the session id second.
     */
    public PlayerListTask(ExoPlayerBridge bridge, List items, long sessionId, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.items = items;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // Kind 0 sets playlists, kind 1 sets categories and any other kind sets channels. The same
        // list and session id go to whichever setter is picked.
        switch (kind) {
            case 0:
                NativeOverlay nativeOverlay = bridge.nativeOverlay;
                if (nativeOverlay != null) {
                    nativeOverlay.setPlaylists(items, sessionId);
                }
                return;
            case 1:
                NativeOverlay nativeOverlay2 = bridge.nativeOverlay;
                if (nativeOverlay2 != null) {
                    nativeOverlay2.setCategories(items, sessionId);
                }
                return;
            default:
                NativeOverlay nativeOverlay3 = bridge.nativeOverlay;
                if (nativeOverlay3 != null) {
                    nativeOverlay3.setChannels(items, sessionId);
                }
                return;
        }
    }
}

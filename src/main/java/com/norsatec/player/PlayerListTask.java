package com.norsatec.player;

import java.util.List;

/**
 * Hands a parsed list and its session id to ExoPlayerBridge. Kind 0 sets playlists, kind 1 sets
 * categories, and any other value posts channels.
 */
public final class PlayerListTask implements Runnable {
    public final int kind;
    public final ExoPlayerBridge bridge;

    public final List items;
    public final long sessionId;

    /**
     * The parameter named key becomes items and the parameter named value becomes sessionId. Pass
     * the list first and the session id second.
     */
    public PlayerListTask(ExoPlayerBridge bridge, List key, long value, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.items = key;
        this.sessionId = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                List list = items;
                long j = sessionId;
                ExoPlayerBridge bridge = this.bridge;
                NativeOverlay nativeOverlay = bridge.nativeOverlay;
                if (nativeOverlay != null) {
                    nativeOverlay.setPlaylists(list, j);
                }
                return;
            case 1:
                List list2 = items;
                long j2 = sessionId;
                ExoPlayerBridge bridge2 = this.bridge;
                NativeOverlay nativeOverlay2 = bridge2.nativeOverlay;
                if (nativeOverlay2 != null) {
                    nativeOverlay2.setCategories(list2, j2);
                }
                return;
            default:
                List list3 = items;
                long j3 = sessionId;
                ExoPlayerBridge bridge3 = this.bridge;
                NativeOverlay nativeOverlay3 = bridge3.nativeOverlay;
                if (nativeOverlay3 != null) {
                    nativeOverlay3.setChannels(list3, j3);
                }
                return;
        }
    }
}

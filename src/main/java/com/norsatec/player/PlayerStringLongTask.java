package com.norsatec.player;

/**
 * Posts picker data to ExoPlayerBridge. Kind 0 posts playlists, kind 1 posts categories, and any
 * other value posts channels.
 */
public final class PlayerStringLongTask implements Runnable {
    public final int kind;
    public final ExoPlayerBridge bridge;

    public final String value;
    public final long sessionId;

    /**
     * The parameter named key is stored as value, and the parameter named value is stored as
     * sessionId. Callers pass the string first and the session id second.
     */
    public PlayerStringLongTask(ExoPlayerBridge bridge, String key, long value, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.value = key;
        this.sessionId = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String str = value;
                long j = sessionId;
                ExoPlayerBridge bridge = this.bridge;
                bridge.setPickerPlaylists(
                        str,
                        j
                );
                return;
            case 1:
                String str2 = value;
                long j2 = sessionId;
                ExoPlayerBridge bridge2 = this.bridge;
                bridge2.setPickerCategories(
                        str2,
                        j2
                );
                return;
            default:
                String str3 = value;
                long j3 = sessionId;
                ExoPlayerBridge bridge3 = this.bridge;
                bridge3.setPickerChannels(
                        str3,
                        j3
                );
                return;
        }
    }
}

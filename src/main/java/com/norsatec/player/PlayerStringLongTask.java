/*
 * Passes a string and a session id to one of three picker setters on an ExoPlayerBridge, picked by
 * kind, so the call can be queued as a Runnable.
 */
package com.norsatec.player;

public final class PlayerStringLongTask implements Runnable {
    public final int kind;
    public final ExoPlayerBridge bridge;

    public final String jsonData;
    public final long sessionId;

    /**
     * Callers pass the string first and the session id second.
     */
    public PlayerStringLongTask(ExoPlayerBridge bridge, String jsonData, long sessionId, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.jsonData = jsonData;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // Kind 0 calls setPickerPlaylists, kind 1 calls setPickerCategories and any other kind
        // calls setPickerChannels, each with the same two arguments.
        switch (kind) {
            case 0:
                bridge.setPickerPlaylists(
                        jsonData,
                        sessionId
                );
                return;
            case 1:
                bridge.setPickerCategories(
                        jsonData,
                        sessionId
                );
                return;
            default:
                bridge.setPickerChannels(
                        jsonData,
                        sessionId
                );
                return;
        }
    }
}

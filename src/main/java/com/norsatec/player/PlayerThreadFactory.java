/*
 * Thread factory that leaves the creation of each thread to ExoPlayerBridge.newPickerParserThread.
 */
package com.norsatec.player;

import java.util.concurrent.ThreadFactory;

public final class PlayerThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return ExoPlayerBridge.newPickerParserThread(runnable);
    }
}

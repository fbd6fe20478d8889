package com.norsatec.player;

import android.webkit.WebView;
import android.widget.TextView;

public final class UiTask implements Runnable {

    public final int action;
    public final Object target;

    @Override
    public final void run() {
        switch(this.action) {
            case 0:
                ExoPlayerBridge.hideSlotDebugBadgeOnMainThread((ExoPlayerBridge.MultiViewSlot)this.target);
                break;
            case 1:
                ExoPlayerBridge.hideDebugBadgeOnMainThread((TextView)this.target);
                break;
            case 2:
                MainActivity.notifyThemeReady((WebView)this.target);
                break;
            default:
                StorageBridge.runScanTask((StorageBridge)this.target);
        }
    }

    public UiTask(int action, Object target) {
        this.action = action;
        this.target = target;
    }
}

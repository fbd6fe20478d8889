/*
 * A Runnable performing one UI step on an untyped target; the action code picks both the step and
 * the type the target is cast to.
 */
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
                ((ExoPlayerBridge.MultiViewSlot)this.target).getDebugBadge().setVisibility(android.view.View.GONE);
                break;
            case 1:
                ((TextView)this.target).setVisibility(android.view.View.GONE);
                break;
            case 2:
                MainActivity.notifyThemeReady((WebView)this.target);
                break;
            // Any code but 0, 1 or 2 casts the target to StorageBridge, so a target of another
            // type throws ClassCastException when run.
            default:
                ((StorageBridge)this.target).runScan();
        }
    }

    public UiTask(int action, Object target) {
        this.action = action;
        this.target = target;
    }
}

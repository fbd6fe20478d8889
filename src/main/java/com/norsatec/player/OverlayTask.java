/*
 * Wraps one of three static NativeOverlay actions on the held overlay as a Runnable, so the action
 * can be posted or delayed.
 */
package com.norsatec.player;

public final class OverlayTask implements Runnable {
    public final int kind;
    public final NativeOverlay overlay;

    public OverlayTask(NativeOverlay overlay, int kind) {
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        // Kind 0 hides the seek bar, kind 1 shows it briefly, and any other kind hides the menu.
        switch (kind) {
            case 0:
                NativeOverlay.hideSeekBar(
                        overlay
                );
                return;
            case 1:
                NativeOverlay.showSeekBarBriefly(
                        overlay
                );
                return;
            default:
                NativeOverlay.hideMenu(
                        overlay
                );
                return;
        }
    }
}

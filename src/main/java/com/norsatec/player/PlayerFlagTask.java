package com.norsatec.player;

/**
 * Passes three flags and a label to an overlay setup call. Kind 0 targets ExoPlayerBridge and any
 * other kind targets VLCPlayerBridge, so the target must have the matching type.
 */
public final class PlayerFlagTask implements Runnable {
    public final int kind;
    public final Object target;

    public final boolean flagOne;
    public final boolean flagTwo;
    public final boolean flagThree;
    public final String label;

    public PlayerFlagTask(
            Object target,
            boolean focusedPlayKey,
            boolean sideRail,
            boolean overlayIsChannel,
            String overlayLabel,
            int kind
    ) {
        // The flags keep their order: focusedPlayKey, sideRail, overlayIsChannel.
        this.kind = kind;
        this.target = target;
        this.flagOne = focusedPlayKey;
        this.flagTwo = sideRail;
        this.flagThree = overlayIsChannel;
        this.label = overlayLabel;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ExoPlayerBridge) target).configureOverlay(
                        flagOne,
                        flagTwo,
                        flagThree,
                        label
                );
                return;
            default:
                ((VLCPlayerBridge) target).configureOverlay(flagOne, flagTwo, flagThree, label);
                return;
        }
    }
}

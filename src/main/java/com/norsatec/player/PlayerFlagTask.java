package com.norsatec.player;

/**
 * Passes three flags and a mode to an overlay setup call. Kind 0 targets ExoPlayerBridge and any
 * other kind targets VLCPlayerBridge, so the target must have the matching type.
 */
public final class PlayerFlagTask implements Runnable {
    public final int kind;
    public final Object target;

    public final boolean first;
    public final boolean second;
    public final boolean third;
    public final String mode;

    public PlayerFlagTask(
            Object target,
            boolean first,
            boolean second,
            boolean third,
            String mode,
            int kind
    ) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ExoPlayerBridge) target).configureOverlay(
                        first,
                        second,
                        third,
                        mode
                );
                return;
            default:
                ((VLCPlayerBridge) target).configureOverlay(first, second, third, mode);
                return;
        }
    }
}

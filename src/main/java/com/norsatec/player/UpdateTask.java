package com.norsatec.player;

/** Runnable that runs one [UpdateBridge] action, selected by [kind]. */
public final class UpdateTask implements Runnable {
    /** Selects the action to run. */
    public final int kind;

    public final UpdateBridge bridge;

    public UpdateTask(UpdateBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // Kinds 0–4 each have a case, and any other value runs the resume action, so a new action
        // needs its own case above default.
        switch (kind) {
            case 0:
                // Only kind 0 goes through guarded; the other kinds call the bridge methods
                // directly.
                bridge.guarded(() -> { bridge.markPermissionRequired(); return kotlin.Unit.INSTANCE; });
                return;
            case 1:
                bridge.refresh();
                return;
            case 2:
                bridge.restoreState();
                return;
            case 3:
                bridge.reconcileIfForeground();
                return;
            case 4:
                bridge.install();
                return;
            default:
                bridge.resume();
                return;
        }
    }
}

/*
 * Calls back into a MainActivity when run, and the kind given at construction picks which activity
 * method is called.
 */
package com.norsatec.player;

public final class ActivityCallbackTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityCallbackTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 both call finishAfterInactivity, and every other kind, including negative
        // values, calls recordUserActivity.
        switch (kind) {
            case 0:
                activity.finishAfterInactivity();
                return;
            case 1:
                activity.finishAfterInactivity();
                return;
            default:
                activity.recordUserActivity();
                return;
        }
    }
}

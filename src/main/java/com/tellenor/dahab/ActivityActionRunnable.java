/*
 * Wraps one of two MainActivity actions as a Runnable for the given activity and string array.
 * Kind 0 runs the account-delete confirmation, and every other kind clears all notifications.
 */
package com.tellenor.dahab;

public final class ActivityActionRunnable implements Runnable {
    public final MainActivity activity;
    public final String[] tokenArr;
    public final int kind;

    public ActivityActionRunnable(MainActivity activity, String[] tokenArr, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.tokenArr = tokenArr;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.confirmAccountDelete(activity, tokenArr);
                return;
            default:
                MainActivity.clearAllNotifications(activity, tokenArr);
                return;
        }
    }
}

/*
 * A Runnable that passes the activity and a long array to MainActivity.compareVersions for mode 0,
 * or to toastNumbers for any other mode.
 */
package com.tellenor.dahab;

public final class LongArrayTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long[] values;

    public LongArrayTask(MainActivity mainActivity, long[] values, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.values = values;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.compareVersions(this.activity, this.values);
                return;
            default:
                MainActivity.toastNumbers(this.activity, this.values);
                return;
        }
    }
}

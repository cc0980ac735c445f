/*
 * A Runnable that hands the activity and a JSONArray array to MainActivity.renderOffersList for
 * mode 0, and to refreshArrayLists for any other mode.
 */
package com.tellenor.dahab;

import org.json.JSONArray;

public final class ArrayRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final JSONArray[] arrays;

    /**
     * The array reference is kept as given, so the target method sees changes a caller makes to
     * its slots before run.
     */
    public ArrayRunnable(MainActivity mainActivity, JSONArray[] arrays, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.arrays = arrays;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.renderOffersList(this.activity, this.arrays);
                return;
            default:
                MainActivity.refreshArrayLists(this.activity, this.arrays);
                return;
        }
    }
}

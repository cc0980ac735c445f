/*
 * An Action that forwards an array of JSONArray values to one of two MainActivity statics, chosen
 * by the mode passed in.
 */
package com.tellenor.dahab;

import org.json.JSONArray;

public final class ArrayClickTask implements Action {
    public final int mode;
    public final MainActivity activity;
    public final JSONArray[] arrays;

    /**
     * Mode 0 routes to showNewLists; any other value, negatives included, routes to
     * keepWorkspaceLists.
     */
    public ArrayClickTask(MainActivity mainActivity, JSONArray[] arrays, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.arrays = arrays;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.showNewLists(this.activity, this.arrays);
                return;
            default:
                MainActivity.keepWorkspaceLists(this.activity, this.arrays);
                return;
        }
    }
}

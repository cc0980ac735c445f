/*
 * Carries the arguments for one of two MainActivity calls and makes that call when run. The
 * constructor used fixes mode, and mode decides how payload is cast.
 */
package com.tellenor.dahab;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkTask implements Runnable {
    public final Object payload;
    public final String first;
    public final String second;
    public final int mode;
    public final boolean flag;
    public final boolean flag2;
    public final MainActivity activity;

    /**
     * Sets mode 0 and stores a JSONArray payload for renderApplicationThread.
     */
    public NetworkTask(MainActivity activity, boolean flag, String first, String second, JSONArray payload, boolean flag2) {
        this.mode = 0;
        this.activity = activity;
        this.flag = flag;
        this.first = first;
        this.second = second;
        this.payload = payload;
        this.flag2 = flag2;
    }

    /**
     * Sets mode 1 and stores a JSONObject[] for showRewardSummary. Here both strings come before
     * the two booleans, unlike the first constructor.
     */
    public NetworkTask(MainActivity activity, String first, String second, boolean flag, boolean flag2, JSONObject[] payload) {
        this.mode = 1;
        this.activity = activity;
        this.first = first;
        this.flag = flag;
        this.payload = payload;
        this.flag2 = flag2;
        this.second = second;
    }

    @Override
    public final void run() {
        // mode is final and set only by the constructor that stores the matching payload type, so
        // each cast agrees with what was stored.
        switch (mode) {
            case 0:
                MainActivity.renderApplicationThread(activity, flag, first, second, (JSONArray) payload, flag2);
                break;
            default:
                MainActivity.showRewardSummary(activity, first, second, flag, flag2, (JSONObject[]) payload);
                break;
        }
    }
}

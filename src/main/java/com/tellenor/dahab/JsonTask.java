/*
 * Binds a JSON object and an activity so one handler call can be queued as a plain Runnable. The
 * mode is fixed at construction, so each instance always runs the same handler.
 */
package com.tellenor.dahab;

import org.json.JSONObject;

/**
 * Hands one JSON object to a MainActivity handler chosen by mode; modes above 3 go to
 * applyNewTuning.
 */
public final class JsonTask implements Runnable {
    public final int mode;
    public final JSONObject json;
    public final MainActivity activity;

    public JsonTask(MainActivity activity, JSONObject json, int n) {
        mode = n;
        this.activity = activity;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity.keepAppUrls(activity, json);
                break;
            }
            case 1: {
                MainActivity.showServerNotice(activity, json);
                break;
            }
            case 2: {
                MainActivity.fillVersionInfo(activity, json);
                break;
            }
            case 3: {
                MainActivity.keepFreshProfile(activity, json);
                break;
            }
            // Also taken by negative modes and any other unlisted value, so an unknown mode
            // applies the tuning without error.
            default: {
                MainActivity.applyNewTuning(activity, json);
                break;
            }
        }
    }
}

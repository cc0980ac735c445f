/*
 * A deferred action that passes the captured objects and text to showRewardLeaders when mode is 0,
 * and to runDrawParticipants for any other mode.
 */
package com.tellenor.dahab;

import org.json.JSONObject;

public final class ObjectTask implements Action {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject[] objects;
    public final String text;

    public ObjectTask(MainActivity activity, JSONObject[] objects, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.objects = objects;
        this.text = text;
    }

    @Override
    public final void run() {
        // The default listed first still applies only to non-zero modes. Mode 0 breaks out to the
        // call after the switch.
        switch (this.mode) {
            default:
                MainActivity.runDrawParticipants(this.activity, this.objects, this.text);
                return;
            case 0:
                break;
        }
        MainActivity.showRewardLeaders(this.activity, this.objects, this.text);
    }
}

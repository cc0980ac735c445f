/*
 * A Runnable that passes the captured objects and text to showAllRewardParticipants when mode is
 * 0, and to showRewardList otherwise.
 */
package com.tellenor.dahab;

import org.json.JSONObject;

public final class RewardParticipantsCallback implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject[] objects;
    public final String text;

    public RewardParticipantsCallback(MainActivity activity, JSONObject[] objects, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.objects = objects;
        this.text = text;
    }

    @Override
    public final void run() {
        // Any non-zero mode, negatives included, takes the showRewardList branch.
        if (mode != 0) {
            MainActivity.showRewardList(activity, objects, text);
        } else {
            MainActivity.showAllRewardParticipants(activity, objects, text);
        }
    }
}

/*
 * Wraps one of two static MainActivity calls as a Runnable, both taking the activity, a name
 * string and a JSONArray. The constructor used fixes the mode, so it also fixes which call runs.
 */
package com.tellenor.dahab;

import org.json.JSONArray;

public final class ActivityJsonTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String name;
    public final JSONArray json;

    /**
     * The array comes before the name here, which selects mode 0, the renderSupportTickets path.
     */
    public ActivityJsonTask(MainActivity mainActivity, JSONArray json, String name) {
        this.mode = 0;
        this.activity = mainActivity;
        this.json = json;
        this.name = name;
    }

    /**
     * The name comes before the array here, which selects mode 1, the postTicketReply path.
     */
    public ActivityJsonTask(MainActivity mainActivity, String name, JSONArray json) {
        this.mode = 1;
        this.activity = mainActivity;
        this.name = name;
        this.json = json;
    }

    @Override
    public final void run() {
        // Only modes 0 and 1 are ever assigned, so default is the mode 1 route.
        switch (this.mode) {
            case 0:
                MainActivity.renderSupportTickets(this.activity, this.name, this.json);
                return;
            default:
                MainActivity.postTicketReply(this.activity, this.name, this.json);
                return;
        }
    }
}

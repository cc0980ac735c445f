/*
 * Sends the name and area as a JSON request to the host's fieldVisitCheck function. The matches
 * array from the response then goes, with this run's request id, the counter array, the dialog and
 * the text view, to a BackgroundTask run through runOnUiThread.
 */
package com.tellenor.dahab;

import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Looks up visit matches for a name and area, then posts the result to the UI thread.
public final class VisitCheckRunnable implements Runnable {
    public final FieldRepController controller;
    public final String name;
    public final String area;
    public final MainActivity activity;
    public final int requestId;
    /**
     * Shared by reference, so its contents are read when the UI task runs, not copied at
     * construction.
     */
    public final int[] requestCounter;
    public final Dialog dialog;
    public final TextView view;

    public VisitCheckRunnable(FieldRepController controller, String name, String area, MainActivity activity, int requestId, int[] requestCounter, Dialog dialog, TextView view) {
        this.controller = controller;
        this.name = name;
        this.area = area;
        this.activity = activity;
        this.requestId = requestId;
        this.requestCounter = requestCounter;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void run() {
        JSONArray matches = null;
        try {
            JSONObject request = new JSONObject().put("name", name).put("area", area);
            matches = controller.host.invokeFunction("fieldVisitCheck", request).optJSONArray("matches");
        } catch (Exception ignored) {}
        this.activity.runOnUiThread(new BackgroundTask(this.requestId, this.requestCounter, this.dialog, matches, this.view));
    }
}

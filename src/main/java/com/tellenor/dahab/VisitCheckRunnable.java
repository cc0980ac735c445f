package com.tellenor.dahab;

import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Looks up visit matches for a name and area, then posts the result to the UI thread.
public final class VisitCheckRunnable implements Runnable {
    public final FieldRepController session;
    public final String name;
    public final String area;
    public final MainActivity activity;
    public final int maxCount;
    public final int[] ids;
    public final Dialog dialog;
    public final TextView view;

    public VisitCheckRunnable(FieldRepController session, String name, String area, MainActivity activity, int maxCount, int[] ids, Dialog dialog, TextView view) {
        this.session = session;
        this.name = name;
        this.area = area;
        this.activity = activity;
        this.maxCount = maxCount;
        this.ids = ids;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void run() {
        // Runs the remote lookup on the calling thread, so this should run off the UI thread.
        FieldRepController fieldRepController = this.session;
        String name = this.name;
        String area = this.area;
        JSONArray matches = null;
        try {
            JSONObject p = new JSONObject().put("name", name).put("area", area);
            // A failed call or missing matches field leaves matches null, and the UI task still
            // runs with it.
            matches = fieldRepController.host.invokeFunction("fieldVisitCheck", p).optJSONArray("matches");
        } catch (Exception ignored) {}
        // Built off the UI thread but executed on it, so dialog and view are touched only there.
        BackgroundTask r = new BackgroundTask(this.maxCount, this.ids, this.dialog, matches, this.view);
        this.activity.runOnUiThread(r);
    }
}

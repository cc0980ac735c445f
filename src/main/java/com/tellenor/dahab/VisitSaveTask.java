/*
 * Saves a field visit in two steps. Mode 0 submits a mode 1 copy of this task to the host
 * activity's executor. Mode 1 calls the fieldRepAddVisit function with the payload and turns any
 * exception into a message. It then posts a DialogSaveTask with the outcome through runOnUiThread.
 * The flags, status view, handler, callback, dialog and errors array are passed along unchanged
 * between the steps.
 */
package com.tellenor.dahab;

import android.app.Dialog;
import android.os.Handler;
import android.widget.TextView;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class VisitSaveTask implements Runnable {
    public final int mode;
    public final FieldRepController owner;
    public final JSONObject payload;
    public final MainActivity activity;
    public final boolean[] flags;
    public final TextView statusView;
    public final Handler handler;
    public final BackgroundTaskRunnable callback;
    public final Dialog dialog;
    public final String[] errors;

    public VisitSaveTask(
            FieldRepController owner,
            JSONObject payload,
            MainActivity activity,
            boolean[] flags,
            TextView statusView,
            Handler handler,
            BackgroundTaskRunnable callback,
            Dialog dialog,
            String[] errors,
            int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.activity = activity;
        this.flags = flags;
        this.statusView = statusView;
        this.handler = handler;
        this.callback = callback;
        this.dialog = dialog;
        this.errors = errors;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            Executor executor = owner.host.activity.executor;
            // The copy carries every field, so the executor step sees the same flags, dialog and
            // callback as the caller.
            executor.execute(new VisitSaveTask(owner, payload, activity, flags, statusView, handler,
                    callback, dialog, errors, 1));
            return;
        default:
            JSONObject visitPayload = payload;
            String error;
            try {
                owner.host.invokeFunction("fieldRepAddVisit", visitPayload);
                // A null error tells DialogSaveTask that the save succeeded; any Exception is
                // turned into text by errorMessageFor.
                error = null;
            } catch (Exception visitError) {
                error = owner.host.errorMessageFor(visitError);
            }
            // The result goes back through runOnUiThread because this branch runs on the executor
            // when mode 0 started it.
            activity.runOnUiThread(new DialogSaveTask(owner, flags, statusView, error,
                    activity, handler, callback, dialog, errors));
        }
    }
}

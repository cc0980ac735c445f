package com.tellenor.dahab;

import app.support.TaskRunnable;
import org.json.JSONObject;

/**
 * Field-rep screen's background data loads. Both tasks run off the UI thread and
 * deliver their payload back to the main thread.
 */
public final class FieldRepTask implements Runnable {
    /**
     * Selects the branch in run(): 0 loads visits, any other value loads the workspace.
     */
    public final int mode;
    public final FieldRepContext controller;
    public final String result;

    /**
     * Creates a new field rep task with the given data.
     */
    public FieldRepTask(FieldRepContext controller, String result, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.result = result;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // load the field-rep visits for the code; failures yield an empty object
                String key = result;
                FieldRepContext controller = this.controller;
                Host host = controller.host;
                JSONObject row = null;
                try {
                    JSONObject params = new JSONObject().put("code", key);
                    // Only a non-null row is kept; a throw leaves row null, which becomes an empty
                    // object below, so the listener never receives null.
                    row = host.invokeFunction("fieldRepVisits", params);
                } catch (Exception e) {}
                // Shadows the field: from here on result is the JSON payload, while key still
                // holds the code.
                JSONObject result = row == null ? new JSONObject() : row;
                ((ActivityBridge) host).activity.runOnUiThread(new TaskRunnable(controller, key, result, 7));
                return;
            }
            default: {
                // load the field-rep workspace for the code, passing any error message along
                String code = result;
                FieldRepContext controller = this.controller;
                Host host = controller.host;
                JSONObject data = null;

                // Empty means no error; it stays empty unless the call throws, so the listener can
                // tell success from failure.
                String error = "";
                try {
                    JSONObject params = new JSONObject().put("code", code);
                    // Unlike mode 0, data may still be null here after a failure and is passed on
                    // as such alongside the error text.
                    data = host.invokeFunction("fieldRepWorkspace", params);
                } catch (Exception e) {
                    error = host.errorMessageFor(e);
                }
                ((ActivityBridge) host).activity.runOnUiThread(new Listener(controller, code, data, error, 3));
                return;
            }
        }
    }
}

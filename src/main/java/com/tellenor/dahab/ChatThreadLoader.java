/*
 * Fetches a field rep's chat thread off the calling thread and hands the result to the UI. Id 0
 * only re-queues a copy of itself with id 1 on the host activity's executor; id 1, or any other
 * id, calls the backend function fieldRepChatThread, then posts a ChatViewUpdater on the UI
 * thread.
 */
package com.tellenor.dahab;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class ChatThreadLoader implements Runnable {
    public final int id;
    public final FieldRepController panel;
    public final JSONObject threadJson;
    public final MainActivity activity;
    public final Dialog dialog;
    public final LinearLayout layout;
    public final Runnable[] callbacks;
    public final boolean enabled;
    public final TextView messageView;
    public final ScrollView scrollView;

    public ChatThreadLoader(FieldRepController panel, JSONObject threadJson, MainActivity activity, Dialog dialog, LinearLayout layout, Runnable[] callbacks, boolean enabled, TextView messageView, ScrollView scrollView, int id)
    {
        this.id = id;
        this.panel = panel;
        this.threadJson = threadJson;
        this.activity = activity;
        this.dialog = dialog;
        this.layout = layout;
        this.callbacks = callbacks;
        this.enabled = enabled;
        this.messageView = messageView;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        switch (this.id)
        {
            case 0:
                // Same loader with id 1, so the backend call runs on the executor rather than
                // here.
                this.panel.host.activity.executor.execute(new ChatThreadLoader(this.panel, this.threadJson, this.activity, this.dialog, this.layout, this.callbacks, this.enabled, this.messageView, this.scrollView, 1));
                break;
            case 1:
            default:
                JSONObject json = this.threadJson;
                FieldRepController panel = this.panel;
                Host host = panel.host;
                JSONObject data;
                String error;
                try {
                    // The request is a new object parsed from the JSON text, so the call never
                    // works on threadJson itself.
                    JSONObject requestPayload = new JSONObject(json.toString());
                    data = host.invokeFunction("fieldRepChatThread", requestPayload);
                    error = "";
                } catch (Exception e) {
                    // On failure data is null and error holds the host's message; on success error
                    // is empty, so the updater receives exactly one of the two.
                    error = host.errorMessageFor(e);
                    data = null;
                }

                this.activity.runOnUiThread(new ChatViewUpdater(this.panel, this.dialog, this.layout, data, this.activity, error, this.callbacks, this.enabled, this.messageView, this.scrollView));
                break;
        }
    }
}

package com.tellenor.dahab;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONObject;

// Runnables sharing one field layout, dispatched on mode.
public final class MultiTaskRunnable2 implements Runnable {
    public final int mode;
    public final Activity activity;
    public final Object view;
    public final Object holder;
    public final Object data;
    public final Serializable message;
    public final Object flags;
    public final Object view2;
    public final Object listener;

    /**
     * This constructor fixes mode to 1, and the casts in run depend on each argument keeping this
     * exact slot.
     */
    public MultiTaskRunnable2(MainActivity activity, EditText view, EditText holder, EditText data, long[] message, Button flags, int[] view2, Button listener) {
        this.mode = 1;
        this.activity = activity;
        this.view = view;
        this.holder = holder;
        this.data = data;
        this.message = message;
        this.flags = flags;
        this.view2 = view2;
        this.listener = listener;
    }

    /**
     * Mode 2 stores the labeled names in the view slot and the banner in the flags slot, matching
     * the casts in run.
     */
    public MultiTaskRunnable2(MainActivity activity, LinearLayout holder, String[] data, Runnable[] listener, OptionDialog flags, LinearLayout view2, String message, LabeledName[] view) {
        this.mode = 2;
        this.activity = activity;
        this.holder = holder;
        this.data = data;
        this.listener = listener;
        this.flags = flags;
        this.view2 = view2;
        this.message = message;
        this.view = view;
    }

    /**
     * Modes 0 and default are built only through this constructor, so the caller must pass objects
     * whose types match that mode's casts.
     */
    public MultiTaskRunnable2(Object holder, JSONObject data, String message, Activity activity, boolean[] flags, TextView view2, TextView view, Object listener, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.data = data;
        this.message = message;
        this.activity = activity;
        this.flags = flags;
        this.view2 = view2;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                FieldRepController fieldRepController = (FieldRepController) this.holder;
                JSONObject iv = (JSONObject) this.data;
                String chipText = (String) this.message;
                MainActivity activity = (MainActivity) this.activity;
                boolean[] was = (boolean[]) this.flags;
                TextView body = (TextView) this.view2;
                EditText inp = (EditText) this.view;
                Runnable[] resnapshot = (Runnable[]) this.listener;
                String reveal;
                Host bridge = fieldRepController.host;
                try {
                    // The request object is copied through its string form so adding the text does
                    // not alter the captured object.
                    JSONObject a = new JSONObject(iv.toString());
                    a.put("text", chipText);
                    bridge.invokeFunction("fieldRepChatSend", a);
                    // A null reveal marks success; on failure it carries the host's error message
                    // for the UI task.
                    reveal = null;
                } catch (Exception e) {
                    reveal = bridge.errorMessageFor(e);
                }
                // The network call above runs on this thread; only the result handling is moved to
                // the UI thread.
                activity.runOnUiThread(new DialogActionTask(was, body, reveal, activity, inp, resnapshot));
                return;
            case 1:
                MainActivity.showMerchantRangeReport((MainActivity) this.activity, (EditText) this.view, (EditText) this.holder, (EditText) this.data, (long[]) this.message, (Button) this.flags, (int[]) this.view2, (Button) this.listener);
                return;
            case 2:
                MainActivity.showCategoryBusinesses((MainActivity) this.activity, (LinearLayout) this.holder, (String[]) this.data, (Runnable[]) this.listener, (OptionDialog) this.flags, (LinearLayout) this.view2, (String) this.message, (LabeledName[]) this.view);
                return;
            default:
                MerchantLoyalty scheduleStatsPanel = (MerchantLoyalty) this.holder;
                JSONObject j = (JSONObject) this.data;
                String prize = (String) this.message;
                boolean[] aOut = (boolean[]) this.flags;
                TextView vOut = (TextView) this.view2;
                TextView statusView = (TextView) this.view;
                OptionDialog banner = (OptionDialog) this.listener;
                JSONObject res = null; String err = "";
                MainActivity main = scheduleStatsPanel.bridge.activity;
                try {
                    // A missing customerCode is sent as an empty string rather than being omitted.
                    res = main.callableResult(main.callFunction("merchantSendCustomerGift", new JSONObject().put("customerCode", j.optString("customerCode", "")).put("prize", prize)));
                } catch (Exception ex) {
                    // An exception without a message becomes an empty string before being turned
                    // into a friendly error, so err is never null.
                    err = (ex.getMessage() != null ? ex.getMessage() : "");
                    err = main.friendlyError(err);
                }
                // Copied into final locals so the UI task receives fixed values; res stays null
                // when the call failed.
                final JSONObject r2 = res; final String e2 = err;
                final boolean[] aF = aOut; final TextView vF = vOut;
                final OptionDialog bannerF = banner;
                final TextView statusF = statusView;
                this.activity.runOnUiThread(new DialogSaveTask(scheduleStatsPanel, aF, vF, r2, statusF, e2, j, bannerF, this.activity));
                return;
        }
    }
}

/*
 * Bundles the arguments for four deferred jobs in one class. Its nine fields are typed Object and
 * cast back per mode, so a field's name says nothing about what it holds. The first constructor
 * fixes mode 1 and the second fixes mode 2; both hand their casts to a MainActivity method. The
 * third constructor takes the mode from its caller: mode 0 sends a field rep chat message, and any
 * other value sends a customer gift. Both sending jobs make their remote call inside run and then
 * post a task with runOnUiThread to carry the outcome to the UI.
 */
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
    /**
     * Modes 1 and 2 cast the fields to the types the first two constructors store. The third
     * constructor should therefore be given 0 or another value whose arguments fit the default
     * case's casts; otherwise run throws ClassCastException.
     */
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
     * The arguments are stored under unrelated field names, for example the long[] in message and
     * the int[] in view2, and run casts them back in that same arrangement.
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
     * The String fits the Serializable message field. The arrays are stored by reference, so the
     * callee sees any writes made to them before run.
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
     * Mode 0 expects holder to be a FieldRepController, view an EditText and listener a
     * Runnable[]. The default case expects a MerchantLoyalty, a TextView and an OptionDialog in
     * those fields.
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
                FieldRepController controller = (FieldRepController) this.holder;
                JSONObject request = (JSONObject) this.data;
                String text = (String) this.message;
                MainActivity activity = (MainActivity) this.activity;
                boolean[] sending = (boolean[]) this.flags;
                TextView sendButton = (TextView) this.view2;
                EditText input = (EditText) this.view;
                Runnable[] reload = (Runnable[]) this.listener;
                String sendError;
                Host host = controller.host;
                try {
                    // Rebuilding the request from its JSON text means the text is added to a copy,
                    // and the captured request object is left unchanged.
                    JSONObject body = new JSONObject(request.toString());
                    body.put("text", text);
                    host.invokeFunction("fieldRepChatSend", body);
                    // A null sendError marks success; on failure it carries the host's error message
                    // for the UI task.
                    sendError = null;
                } catch (Exception e) {
                    sendError = host.errorMessageFor(e);
                }
                // The outcome reaches the UI only through this task, which gets the shared sending
                // flag, the send button, the error, the input and the reload holder.
                activity.runOnUiThread(new DialogActionTask(sending, sendButton, sendError, activity, input, reload));
                return;
            case 1:
                MainActivity.showMerchantRangeReport((MainActivity) this.activity, (EditText) this.view, (EditText) this.holder, (EditText) this.data, (long[]) this.message, (Button) this.flags, (int[]) this.view2, (Button) this.listener);
                return;
            case 2:
                MainActivity.showCategoryBusinesses((MainActivity) this.activity, (LinearLayout) this.holder, (String[]) this.data, (Runnable[]) this.listener, (OptionDialog) this.flags, (LinearLayout) this.view2, (String) this.message, (LabeledName[]) this.view);
                return;
            default:
                MerchantLoyalty owner = (MerchantLoyalty) this.holder;
                JSONObject gift = (JSONObject) this.data;
                String giftName = (String) this.message;
                boolean[] busy = (boolean[]) this.flags;
                TextView statusView = (TextView) this.view2;
                TextView errorView = (TextView) this.view;
                OptionDialog banner = (OptionDialog) this.listener;
                JSONObject result = null; String error = "";
                // The call goes through the activity reached via the owner's bridge, while the UI
                // post below uses the stored activity field.
                MainActivity merchantActivity = owner.bridge.activity;
                try {
                    // customerCode falls back to an empty string when the gift record lacks it.
                    // The response of callFunction is passed through callableResult before being
                    // stored. An exception from the put calls, the call itself or callableResult
                    // all land in the catch.
                    result = merchantActivity.callableResult(merchantActivity.callFunction("merchantSendCustomerGift", new JSONObject().put("customerCode", gift.optString("customerCode", "")).put("prize", giftName)));
                } catch (Exception ex) {
                    // An exception without a message becomes an empty string before being turned
                    // into a friendly error, so error is never null.
                    error = (ex.getMessage() != null ? ex.getMessage() : "");
                    error = merchantActivity.friendlyError(error);
                }
                // result stays null when the call failed.
                this.activity.runOnUiThread(new DialogSaveTask(owner, busy, statusView, result, errorView, error, gift, banner, this.activity));
                return;
        }
    }
}

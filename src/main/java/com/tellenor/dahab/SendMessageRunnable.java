/*
 * The amount is a primitive fixed at construction, while the views and the JSON payload are
 * references. Edits made to the input or the payload before run are therefore seen by
 * awardInvoicePoints.
 */
package com.tellenor.dahab;

import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

// Forwards the captured views and values to MainActivity.awardInvoicePoints.
public final class SendMessageRunnable implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final String text;
    public final EditText input;
    public final double amount;
    public final JSONObject payload;

    public SendMessageRunnable(MainActivity activity, Button button, String text, EditText input, double amount, JSONObject payload) {
        this.activity = activity;
        this.button = button;
        this.text = text;
        this.input = input;
        this.amount = amount;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Nothing here switches threads, so awardInvoicePoints runs on whatever thread calls run.
        MainActivity.awardInvoicePoints(activity, this.button, this.text, this.input, this.amount, this.payload);
    }
}

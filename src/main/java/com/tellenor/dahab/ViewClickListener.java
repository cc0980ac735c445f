/*
 * Three click handlers share one set of loosely typed fields, and each constructor fixes its mode
 * and the field layout that onClick casts back. Modes 0 and 1 cast the fields and call a static
 * MainActivity method, passing the clicked view as well. Mode 2 handles the click itself: it
 * switches a frame into a loading state and submits a BackgroundTask to ImageLoader's executor.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;

/**
 * Click listeners dispatched on field {@code mode}
 * (case 0 → merchant selection, case 1 → support submit, otherwise shows progress and loads in the background).
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final View view;
    public final TextView label;
    /**
     * extra, payload and extra2 hold different types per mode. payload is Serializable because it
     * carries a double[], a String[] or a String.
     */
    public final Object extra;
    public final Serializable payload;
    public final Object extra2;

    public ViewClickListener(MainActivity activity, Button view, TextView label, Listener extra, double[] payload, boolean[] extra2) {
        this.mode = 0;
        this.activity = activity;
        this.view = view;
        this.label = label;
        this.extra = extra;
        this.payload = payload;
        this.extra2 = extra2;
    }

    public ViewClickListener(MainActivity activity, EditText view, Spinner extra, String[] payload, AlertDialog extra2, TextView label) {
        this.mode = 1;
        this.activity = activity;
        this.view = view;
        this.extra = extra;
        this.payload = payload;
        this.extra2 = extra2;
        this.label = label;
    }

    public ViewClickListener(FrameLayout view, TextView label, ProgressBar extra, MainActivity activity, String payload, Runnable[] extra2) {
        this.mode = 2;
        this.view = view;
        this.label = label;
        this.extra = extra;
        this.activity = activity;
        this.payload = payload;
        this.extra2 = extra2;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                Button button = (Button) view;
                Listener then = (Listener) extra;
                double[] amounts = (double[]) payload;
                boolean[] selected = (boolean[]) extra2;
                MainActivity.updateMerchantSelection(activity, button, label, then, amounts, selected, v);
                return;
            }
            case 1: {
                EditText message = (EditText) view;
                Spinner category = (Spinner) extra;
                String[] categories = (String[]) payload;
                AlertDialog dialog = (AlertDialog) extra2;
                MainActivity.submitSupportDialog(activity, message, category, categories, dialog, label, v);
                return;
            }
            default: {
                final FrameLayout frame = (FrameLayout) view;
                final ProgressBar bar = (ProgressBar) extra;
                final String url = (String) payload;
                final Runnable[] close = (Runnable[]) extra2;
                // Removing the click listener first stops a second tap from starting another load.
                // The label is hidden and the progress bar shown before the work is submitted.
                frame.setOnClickListener(null); label.setVisibility(View.GONE); bar.setVisibility(View.VISIBLE);
                // close[0] is read at click time, so the holder can be filled after this listener
                // is built. The URL is passed twice and 1600 is passed through unchanged.
                ImageLoader.executor.execute(new BackgroundTask(url, url, 1600, activity, close[0]));
                return;
            }
        }
    }
}

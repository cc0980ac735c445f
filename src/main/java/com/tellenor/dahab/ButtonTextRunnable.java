/*
 * Depending on its fixed mode, either marks a button as sending (mode 0) or restores its label
 * (any other mode), through static MainActivity helpers that also receive the paired TextView.
 */
package com.tellenor.dahab;

import android.widget.Button;
import android.widget.TextView;

public final class ButtonTextRunnable implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final TextView textView;
    public final int mode;


    public ButtonTextRunnable(MainActivity activity, Button button, TextView textView, int mode) {
        // All fields are final, so each mode and view pair needs its own instance.
        this.mode = mode;
        this.activity = activity;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.markButtonSending(activity, button, textView);
                return;
            default:
                MainActivity.restoreButtonLabel(activity, button, textView);
                return;
        }
    }
}

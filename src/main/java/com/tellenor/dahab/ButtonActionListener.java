/*
 * Click listener that applies one of two access presets through MainActivity. Mode 0 calls
 * applyAllWeekAccess and any other mode calls applyWorkWeekAccess, each with the activity, the
 * access editor state, the captured button and the clicked view.
 */
package com.tellenor.dahab;

import android.view.View;
import android.widget.Button;

/**
 * Button click listeners dispatched on field {@code mode}
 * (case 0 → {@code applyAllWeekAccess}, otherwise {@code applyWorkWeekAccess}).
 */
public final class ButtonActionListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AccessEditorState helper;
    public final Button button;

    public ButtonActionListener(int mode, Button button, MainActivity activity, AccessEditorState helper) {
        this.mode = mode;
        this.activity = activity;
        this.helper = helper;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            // The button captured at construction and the clicked view v are passed separately, so
            // they need not be the same view.
            case 0: MainActivity.applyAllWeekAccess(activity, helper, button, v); break;
            default: MainActivity.applyWorkWeekAccess(activity, helper, button, v); break;
        }
    }
}

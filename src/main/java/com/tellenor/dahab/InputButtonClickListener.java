/*
 * Sends a button click to one of nine MainActivity handlers, chosen by mode. Each handler gets the
 * activity, the captured EditText, the captured Button and the clicked view. The handlers cover
 * sending feedback, saving, sending and applying input, a nearby merchant search, a code lookup,
 * account-deletion confirmation, redeeming and restoring.
 */
package com.tellenor.dahab;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class InputButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    /**
     * Stored separately from the view passed to onClick, so a handler gets both the view that was
     * tapped and the button this listener was built with.
     */
    public final Button button;

    public InputButtonClickListener(MainActivity activity, EditText input, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.button = button;
    }

    @Override
    public void onClick(View x) {
        switch (this.mode) {
        case 0:
            MainActivity.onSendFeedbackClick(this.activity, this.input, this.button, x);
            return;
        case 1:
            MainActivity.onSaveInputClick(this.activity, this.input, this.button, x);
            return;
        case 2:
            MainActivity.onSendInputClick(this.activity, this.input, this.button, x);
            return;
        case 3:
            MainActivity.onApplyInputClick(this.activity, this.input, this.button, x);
            return;
        case 4:
            MainActivity.searchNearbyMerchants(this.activity, this.input, this.button, x);
            return;
        case 5:
            MainActivity.onLookUpCodeClick(this.activity, this.input, this.button, x);
            return;
        case 6:
            MainActivity.onDeleteAccountConfirmClick(this.activity, this.input, this.button, x);
            return;
        case 7:
            MainActivity.onRedeemButtonClick(this.activity, this.input, this.button, x);
            return;
        // Mode 8 and any value outside 0 to 8 reach onRestoreInputClick, so a wrong mode runs the
        // update handler without error.
        default:
            MainActivity.onRestoreInputClick(this.activity, this.input, this.button, x);
            return;
        }
    }
}

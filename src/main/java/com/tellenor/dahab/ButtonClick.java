/*
 * A click listener that sends the click, with its captured text field and the clicked view, to one
 * of five MainActivity handlers chosen by a fixed mode.
 */
package com.tellenor.dahab;

import android.view.View;
import android.widget.EditText;

public final class ButtonClick implements View.OnClickListener {
    public final EditText input;
    public final int mode;

    public ButtonClick(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    public final MainActivity activity;

    @Override
    public final void onClick(View v) {
        // Modes 0, 1 and 2 call openGovernoratePicker, onApplicationReplyClick and
        // onCustomerLookupClick. Mode 3 breaks to onResetPasswordSend after the switch. Any other
        // value, negatives included, calls submitOfferSearch.
        switch (this.mode) {
            default:
                MainActivity.submitOfferSearch(this.activity, this.input, v);
                return;
            case 0:
                MainActivity.openGovernoratePicker(this.activity, this.input, v);
                return;
            case 1:
                MainActivity.onApplicationReplyClick(this.activity, this.input, v);
                return;
            case 2:
                MainActivity.onCustomerLookupClick(this.activity, this.input, v);
                return;
            case 3:
                break;
        }
        MainActivity.onResetPasswordSend(this.activity, this.input, v);
    }
}

package com.tellenor.dahab;

import android.view.View;
import android.widget.EditText;

/**
 * Mode 0 sends the two fields to the merchant panel submit; any other mode goes to the general
 * auth handler, with the clicked view passed along.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText firstField;
    public final EditText secondField;

    public LoginClickListener(MainActivity activity, EditText firstField, EditText secondField, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0:
            EditText merchantEmail = firstField;
            EditText merchantPassword = secondField;
            MainActivity.onStaffSignInClick(activity, merchantEmail, merchantPassword,
                    view);
            return;
        default:
            EditText email = firstField;
            EditText password = secondField;
            MainActivity.onAuthButtonClick(activity, email, password, view);
        }
    }
}

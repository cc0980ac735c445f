/*
 * A click listener for a sign-in form. It passes the email and password fields, together with the
 * clicked view, to one of two MainActivity handlers.
 */
package com.tellenor.dahab;

import android.view.View;
import android.widget.EditText;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText emailField;
    public final EditText passwordField;

    public LoginClickListener(MainActivity activity, EditText emailField, EditText passwordField, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.emailField = emailField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 goes to onStaffSignInClick, and every other mode goes to onAuthButtonClick.
        switch (mode) {
        case 0:
            MainActivity.onStaffSignInClick(activity, emailField, passwordField, view);
            return;
        default:
            MainActivity.onAuthButtonClick(activity, emailField, passwordField, view);
        }
    }
}

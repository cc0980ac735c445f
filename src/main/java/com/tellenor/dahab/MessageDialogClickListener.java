/*
 * Forwards the held text and the button event to MainActivity: mode 0 goes to onTextDialogConfirm,
 * mode 1 to onTextDialogAction, and any other value, negatives included, to
 * rememberNoticeDismissed.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;

public final class MessageDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public MessageDialogClickListener(MainActivity provider, String anchor, int n) {
        mode = n;
        this.activity = provider;
        this.text = anchor;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode != 0) {
            if (mode != 1) {
                MainActivity.rememberNoticeDismissed(activity, text, dialog, which);
            } else {
                MainActivity.onTextDialogAction(activity, text, dialog, which);
            }
        } else {
            MainActivity.onTextDialogConfirm(activity, text, dialog, which);
        }
    }
}

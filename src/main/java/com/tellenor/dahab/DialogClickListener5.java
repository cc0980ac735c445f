/*
 * Dialog button listener that forwards the dialog and the pressed index to one of six static
 * MainActivity handlers chosen by mode. Modes 0 to 4 each have their own handler, and every other
 * value goes to onConfirmDialogChoice.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;

/**
 * Single-line dialog button listeners, distinguished by {@link #mode}.
 */
public final class DialogClickListener5 implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public DialogClickListener5(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        switch (mode) {
            // i is passed through unchanged, so each handler must read it itself, either as a
            // button constant or as a list position.
            case 0: MainActivity.onNearbyAreaChosen(activity, d, i); break;
            case 1: MainActivity.onReadTermsClick(activity, d, i); break;
            case 2: MainActivity.onNotificationReachPromptChoice(activity, d, i); break;
            case 3: MainActivity.onSignInKindChosen(activity, d, i); break;
            case 4: MainActivity.onOtherAreaClick(activity, d, i); break;
            default: MainActivity.onConfirmDialogChoice(activity, d, i); break;
        }
    }
}

package com.tellenor.dahab;

import android.app.Dialog;
import android.view.View;

/**
 * OnClick handlers for the captured dialog (case 0 → {@code MainActivity.onDialogButtonClick},
 * case 1 → light vibration then dismiss, otherwise dismiss).
 */
public final class DialogDismissClickListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DialogDismissClickListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: MainActivity.onDialogButtonClick(dialog, v); break;
            // Vibrates before dismissing so the feedback still happens while the view is attached.
            case 1: RewardsUtils.vibrateLight(v); dialog.dismiss(); break;
            default: dialog.dismiss(); break;
        }
    }
}

/*
 * Forwards a dialog button press to one of four MainActivity text-dialog handlers, chosen by mode:
 * 0 confirms, 1 saves, 2 submits, and any other value applies. Each handler receives the activity,
 * the dialog's EditText, the dialog and the button id.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;

    public DialogClickListener3(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface x, int id) {
        switch (this.mode) {
        case 0:
            MainActivity.onTextDialogConfirm(this.activity, this.input, x, id);
            return;
        case 1:
            MainActivity.onTextDialogSave(this.activity, this.input, x, id);
            return;
        case 2:
            MainActivity.onTextDialogSubmit(this.activity, this.input, x, id);
            return;
        default:
            MainActivity.onTextDialogApply(this.activity, this.input, x, id);
            return;
        }
    }
}

/*
 * Passes the held view, the dialog and the pressed button to a MainActivity handler: mode 0 treats
 * the view as an EditText, and any other mode treats it as a CheckBox.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogClickListener4 implements DialogInterface.OnClickListener {
    public final int mode;
    public final TextView view;

    public DialogClickListener4(TextView view, int mode) {
        this.mode = mode;
        this.view = view;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode != 0) {
            MainActivity.onCheckBoxDialogClick((CheckBox) this.view, dialog, which);
        } else {
            MainActivity.onEditTextDialogClick((EditText) this.view, dialog, which);
        }
    }
}

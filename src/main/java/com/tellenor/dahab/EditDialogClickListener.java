/*
 * Reads a name field and a code field when a dialog is confirmed and hands them to a two-field or
 * three-field MainActivity handler, chosen by mode.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Its type depends on mode: a String for mode 0 and a third EditText for any other mode; the
     * wrong type throws ClassCastException on click.
     */
    public final Object value;
    public final MainActivity activity;
    public final EditText codeField;
    public final EditText nameField;

    public EditDialogClickListener(MainActivity activity, EditText nameField, EditText codeField, Object value, int n) {
        mode = n;
        this.activity = activity;
        this.nameField = nameField;
        this.codeField = codeField;
        this.value = value;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.mode != 0) {
            MainActivity.onThreeFieldDialogConfirm(this.activity, this.nameField, this.codeField, (EditText) this.value, dialog, which);
            return;
        }
        String str = (String) this.value;
        MainActivity.onTwoFieldDialogConfirm(this.activity, this.nameField, this.codeField, str, dialog, which);
    }
}

/*
 * Routes a click to one of two MainActivity form handlers, passing along the widgets and state
 * captured at construction. Mode 0 submits the campaign form, and every other mode handles a range
 * button. The loosely typed fields are reinterpreted per mode, so callers must build each listener
 * with objects that match the casts of the mode they choose.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText nameInput;
    public final EditText amountInput;
    public final EditText noteInput;
    public final Object extra;
    /**
     * This is a shared array, so a change a handler makes to it is visible to later clicks on this
     * listener.
     */
    public final int[] selection;
    public final TextView statusLabel;
    public final Object options;
    public final KeyEvent.Callback dialogRef;

    public ActionClickListener3(MainActivity activity, EditText nameInput, EditText amountInput, EditText noteInput, Object extra, int[] selection, TextView statusLabel, Object options, KeyEvent.Callback dialogRef, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.nameInput = nameInput;
        this.amountInput = amountInput;
        this.noteInput = noteInput;
        this.extra = extra;
        this.selection = selection;
        this.statusLabel = statusLabel;
        this.options = options;
        this.dialogRef = dialogRef;
    }

    @Override
    public void onClick(View x) {
        switch (this.mode) {
        case 0:
            // statusLabel is cast to EditText here and to Button below; a mismatch throws
            // ClassCastException only when the button is clicked.
            MainActivity.onCampaignFormSubmit(this.activity, this.nameInput, this.amountInput, this.noteInput, (EditText) this.extra, this.selection, (EditText) this.statusLabel, (String[]) this.options, (AlertDialog) this.dialogRef, x);
            return;
        default:
            MainActivity.onRangeButtonClick(this.activity, this.nameInput, this.amountInput, this.noteInput, (long[]) this.extra, this.selection, (Button) this.statusLabel, (Button) this.options, (Button) this.dialogRef, x);
            return;
        }
    }
}

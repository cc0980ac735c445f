package com.tellenor.dahab;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Two modes share the untyped fields: mode 0 submits the trimmed text from a panel form, mode 1
 * passes five strings to MainActivity.
 */
public final class InputDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object data;
    public final Object structGrab;
    public final Serializable flag;
    public final Object data2;
    public final Serializable extra;
    public final EditText field;

    public InputDialogClickListener(FieldRepController data, EditText field, JSONObject structGrab, boolean[] flag, TextView data2, Runnable[] extra) {
        mode = 0;
        this.data = data;
        this.field = field;
        this.structGrab = structGrab;
        this.flag = flag;
        this.data2 = data2;
        this.extra = extra;
    }

    public InputDialogClickListener(MainActivity data, String structGrab, String flag, String data2, String extra, EditText field) {
        mode = 1;
        this.data = data;
        this.structGrab = structGrab;
        this.flag = flag;
        this.data2 = data2;
        this.extra = extra;
        this.field = field;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            FieldRepController panel = (FieldRepController) data;
            // Only the first Runnable in the array is passed, read at click time so it may be set
            // after construction.
            panel.submitRequest(field.getText().toString().trim(), (JSONObject) structGrab, (boolean[]) flag, (TextView) data2, ((Runnable[]) extra)[0]);
        } else {
            MainActivity.onInputDialogConfirm((MainActivity) data, (String) structGrab, (String) flag, (String) data2, (String) extra, field, dialog, which);
        }
    }
}

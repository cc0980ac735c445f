/*
 * Each constructor fixes one mode. Mode 0 sends the trimmed text of the field as a chat message
 * through the field rep panel. Mode 1 passes the four strings, the field and the dialog event to
 * MainActivity.onInputDialogConfirm.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONObject;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object data;
    public final Object payload;
    public final Serializable flag;
    public final Object label;
    public final Serializable extra;
    public final EditText field;

    /**
     * Sets mode 0. The Runnable array is read only at click time, so sendChatToAdmin receives
     * whatever sits in slot 0 at that moment.
     */
    public InputDialogClickListener(FieldRepController data, EditText field, JSONObject payload, boolean[] flag, TextView label, Runnable[] extra) {
        mode = 0;
        this.data = data;
        this.field = field;
        this.payload = payload;
        this.flag = flag;
        this.label = label;
        this.extra = extra;
    }

    public InputDialogClickListener(MainActivity data, String payload, String flag, String label, String extra, EditText field) {
        mode = 1;
        this.data = data;
        this.payload = payload;
        this.flag = flag;
        this.label = label;
        this.extra = extra;
        this.field = field;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            FieldRepController panel = (FieldRepController) data;
            // Ignores dialog and which, so every button wired to this listener sends the message.
            panel.sendChatToAdmin(field.getText().toString().trim(), (JSONObject) payload, (boolean[]) flag, (TextView) label, ((Runnable[]) extra)[0]);
        } else {
            MainActivity.onInputDialogConfirm((MainActivity) data, (String) payload, (String) flag, (String) label, (String) extra, field, dialog, which);
        }
    }
}

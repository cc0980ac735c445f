/*
 * Routes three dialog button clicks by id, reusing five Object fields whose real types depend on
 * the id. Id 0 sends a field rep's visit note through MultiTaskRunnable2 on the executor; id 1
 * passes the add-member dialog's inputs to MainActivity.onOwnerAddMemberClick; id 2 and any other
 * id pass the campaign dialog's inputs to MainActivity.submitCampaign. The constructor used must
 * match the id, since onClick casts each field to the type its case expects.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

import views.InputTextReader;

public final class DialogClickListener2 implements View.OnClickListener
{
    public final int id;
    public final MainActivity activity;
    public final EditText editText;
    /**
     * These five slots are untyped; their names fit id 0 only, while ids 1 and 2 keep other
     * EditTexts, arrays, a Spinner and the dialog in them.
     */
    public final Object context;
    public final Object sendingFlag;
    public final Object statusView;
    public final Object payload;
    public final Object callbacks;

    /**
     * Always builds id 0, the visit-note sender.
     */
    public DialogClickListener2(FieldRepController context, EditText editText, boolean[] sendingFlag, TextView statusView, JSONObject payload, MainActivity activity, Runnable[] callbacks)
    {
        this.id = 0;
        this.context = context;
        this.editText = editText;
        this.sendingFlag = sendingFlag;
        this.statusView = statusView;
        this.payload = payload;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * Builds id 1 or 2; callbacks holds the AlertDialog passed on to the MainActivity handler.
     */
    public DialogClickListener2(MainActivity activity, EditText editText, Object context, View sendingFlag, Object statusView, Object payload, AlertDialog callbacks, int id)
    {
        this.id = id;
        this.activity = activity;
        this.editText = editText;
        this.context = context;
        this.sendingFlag = sendingFlag;
        this.statusView = statusView;
        this.payload = payload;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View src)
    {
        switch (this.id)
        {
            case 0:
                FieldRepController panel = (FieldRepController) this.context;
                boolean[] sent = (boolean[]) this.sendingFlag;
                TextView status = (TextView) this.statusView;
                JSONObject closeBody = (JSONObject) this.payload;
                Runnable[] refresh = (Runnable[]) this.callbacks;
                EditText inputField = this.editText;
                String visitNote = InputTextReader.read(inputField);
                // An empty note is ignored, and a true sent[0] blocks a second send; the same
                // array is handed to MultiTaskRunnable2.
                if (!visitNote.isEmpty() && !sent[0])
                {
                    // The flag is set before the task is queued, so a quick second tap cannot
                    // start another send.
                    sent[0] = true;
                    status.setText("جارٍ الإرسال…");
                    panel.host.activity.executor.execute(new MultiTaskRunnable2(panel, closeBody, visitNote, this.activity, sent, status, inputField, refresh, 0));
                }
                break;
            case 1:
                EditText nameInput = (EditText) this.context;
                EditText emailInput = (EditText) this.sendingFlag;
                EditText passwordInput = (EditText) this.statusView;
                int[] roleSelection = (int[]) this.payload;
                AlertDialog addMemberDialog = (AlertDialog) this.callbacks;
                MainActivity.onOwnerAddMemberClick(this.activity, this.editText, nameInput, emailInput, passwordInput, roleSelection, addMemberDialog, src);
                break;
            case 2:
            default:
                String[] targetLabels = (String[]) this.context;
                Spinner targetSpinner = (Spinner) this.sendingFlag;
                String[] targetOptions = (String[]) this.statusView;
                EditText messageInput = (EditText) this.payload;
                AlertDialog queueDialog = (AlertDialog) this.callbacks;
                MainActivity.submitCampaign(this.activity, this.editText, targetLabels, targetSpinner, targetOptions, messageInput, queueDialog, src);
        }
    }
}

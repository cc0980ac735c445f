/*
 * Handles the transfer button. It ignores taps while inProgress[0] is set. Otherwise it sends the
 * payload to the admin through sendChatToAdmin with an empty note, or it first asks for an
 * optional note in a dialog whose confirm button hands the note to InputDialogClickListener. The
 * single-element arrays are shared with the controller and the dialog listener, so state set by
 * one is seen by the others.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Transfer button: optionally asks for a note first, then submits in the background. */
public final class TransferClickListener implements View.OnClickListener {
    public final FieldRepController transferController;
    public final boolean[] inProgress;
    public final boolean showNoteDialog;
    public final MainActivity activity;
    public final JSONObject payload;
    public final TextView statusView;
    public final Runnable[] callbacks;

    public TransferClickListener(FieldRepController transferController, boolean[] inProgress, boolean showNoteDialog, MainActivity activity, JSONObject payload, TextView statusView, Runnable[] callbacks) {
        this.transferController = transferController;
        this.inProgress = inProgress;
        this.showNoteDialog = showNoteDialog;
        this.activity = activity;
        this.payload = payload;
        this.statusView = statusView;
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View tv) {
        if (inProgress[0]) {
            return;
        }
        // Without the dialog, only callbacks[0] is passed on; the dialog path hands over the whole
        // callbacks array.
        if (!showNoteDialog) {
            this.transferController.sendChatToAdmin("", this.payload, this.inProgress, this.statusView, this.callbacks[0]);
            return;
        }
        EditText noteInput = new EditText(this.activity);
        noteInput.setHint("اختياري");
        noteInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        LinearLayout noteLayout = UiHelper.createVerticalLayout(this.activity);
        // Insets the field by 20dp on the left and right and 8dp on top.
        noteLayout.setPadding(UiHelper.dp(this.activity, 20.0f), UiHelper.dp(this.activity, 8.0f), UiHelper.dp(this.activity, 20.0f), 0);
        noteLayout.addView(noteInput);
        // Cancel has no listener, so dismissing the dialog sends nothing and leaves inProgress
        // untouched.
        new AlertDialog.Builder(this.activity).setTitle("ما المطلوب من الإدارة؟ (اختياري)").setView(noteLayout).setPositiveButton("تحويل", new InputDialogClickListener(this.transferController, noteInput, this.payload, this.inProgress, this.statusView, this.callbacks)).setNegativeButton("إلغاء", null).show();
    }
}

/*
 * A click listener for an offer form dialog. At construction it captures the dialog, its input
 * fields, a category, a repeat flag and the saver and formatter objects. On each click it passes
 * all of them, plus the clicked view, to MainActivity.submitMerchantOfferForm, so all checking and
 * saving happens there.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class SubmitClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    public final EditText phoneField;
    public final EditText addressField;
    /**
     * The repeat flag and the category are fixed when the listener is created, so a different
     * setup needs its own listener instance.
     */
    public final boolean repeat;
    public final String category;
    public final EditText amountField;
    public final EditText noteField;
    public final EditText dateField;
    public final MemberGroup formatter;
    public final AccessEditorState saver;
    public final AlertDialog dialog;

    /**
     * The constructor's argument order differs from the order passed to submitMerchantOfferForm.
     * Each argument is matched by field name, not by position, so callers must follow this
     * parameter list.
     */
    public SubmitClickListener(
            AlertDialog dialog,
            EditText nameField,
            EditText phoneField,
            EditText addressField,
            EditText amountField,
            EditText noteField,
            EditText dateField,
            MainActivity activity,
            AccessEditorState saver,
            MemberGroup formatter,
            String category,
            boolean repeat) {
        this.activity = activity;
        this.nameField = nameField;
        this.phoneField = phoneField;
        this.addressField = addressField;
        this.repeat = repeat;
        this.category = category;
        this.amountField = amountField;
        this.noteField = noteField;
        this.dateField = dateField;
        this.formatter = formatter;
        this.saver = saver;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Forwards the fields unchanged to submitMerchantOfferForm with the clicked view; a saver and
        // formatter must already be set, since null values are passed through as they are.
        MainActivity.submitMerchantOfferForm(activity, nameField, phoneField, addressField, repeat, category,
                amountField, noteField, dateField, formatter, saver, dialog, view);
    }
}

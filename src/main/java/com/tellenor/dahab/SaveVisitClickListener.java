/*
 * Handles the save button of a visit form. A click is ignored while busy. Otherwise the name must
 * have at least two characters, an outcome must be chosen, and the "later" outcome also needs a
 * next-visit day; the first check that fails shows an error snackbar and stops. It then builds a
 * JSON visit from the trimmed fields, sets the shared busy flag and status text, and runs a
 * VisitSaveTask. When the location box is checked, the task is instead handed through a
 * LocationTask to obtainDeviceLocation.
 */
package com.tellenor.dahab;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import views.InputTextReader;

public final class SaveVisitClickListener implements View.OnClickListener {
    public final FieldRepController controller;
    /**
     * One-element flag shared with the save task, set true here just before saving starts.
     */
    public final boolean[] busyFlag;
    public final EditText nameField;
    public final MainActivity activity;
    /**
     * One-element arrays that hold the current selections from other controls, read at click time.
     */
    public final String[] outcomeValue;
    public final String[] nextVisitValue;
    public final String[] typeValue;
    public final EditText areaField;
    public final EditText contactField;
    public final EditText phoneField;
    public final EditText noteField;
    public final TextView statusView;
    public final Handler handler;
    public final BackgroundTaskRunnable loader;
    public final Dialog progressDialog;
    public final CheckBox locationCheckBox;

    public SaveVisitClickListener(FieldRepController controller, boolean[] busyFlag, EditText nameField, MainActivity activity,
            String[] outcomeValue, String[] nextVisitValue, String[] typeValue, EditText areaField, EditText contactField,
            EditText phoneField, EditText noteField, TextView statusView, Handler handler, BackgroundTaskRunnable loader,
            Dialog progressDialog, CheckBox locationCheckBox) {
        this.controller = controller;
        this.busyFlag = busyFlag;
        this.nameField = nameField;
        this.activity = activity;
        this.outcomeValue = outcomeValue;
        this.nextVisitValue = nextVisitValue;
        this.typeValue = typeValue;
        this.areaField = areaField;
        this.contactField = contactField;
        this.phoneField = phoneField;
        this.noteField = noteField;
        this.statusView = statusView;
        this.handler = handler;
        this.loader = loader;
        this.progressDialog = progressDialog;
        this.locationCheckBox = locationCheckBox;
    }

    @Override
    public final void onClick(View view) {
        String[] typeValue = this.typeValue;
        EditText areaField = this.areaField;
        EditText contactField = this.contactField;
        EditText phoneField = this.phoneField;
        EditText noteField = this.noteField;
        // A second tap while the flag is set does nothing.
        if (this.busyFlag[0]) {
            return;
        }
        String name = InputTextReader.read(this.nameField);
        // The name is checked as read from the field. For example, "A" is rejected and "Al"
        // passes.
        if (name.length() < 2) {
            UiHelper.showSnackbar(this.activity, "\u064a\u064f\u0631\u062c\u0649 \u0643\u062a\u0627\u0628\u0629 \u0627\u0633\u0645 \u0627\u0644\u0645\u0646\u0634\u0623\u0629.", true);
            return;
        }
        String[] outcomeValue = this.outcomeValue;
        if (outcomeValue[0].isEmpty()) {
            UiHelper.showSnackbar(this.activity, "\u064a\u064f\u0631\u062c\u0649 \u0627\u062e\u062a\u064a\u0627\u0631 \u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u0632\u064a\u0627\u0631\u0629.", true);
            return;
        }
        // A next-visit day is required only for the "later" outcome.
        boolean later = "later".equals(outcomeValue[0]);
        String[] nextVisitValue2 = this.nextVisitValue;
        if (later && nextVisitValue2[0].isEmpty()) {
            UiHelper.showSnackbar(this.activity, "\u064a\u064f\u0631\u062c\u0649 \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0639\u062f \u0627\u0644\u0632\u064a\u0627\u0631\u0629 \u0627\u0644\u0644\u0627\u062d\u0642\u0629.", true);
            return;
        }
        JSONObject visit = new JSONObject();
        try {
            // Phone digits are converted to Western digits, and nextVisitDay is sent only for
            // "later", otherwise as an empty string.
            visit.put("name", name).put("type", typeValue[0]).put("area", areaField.getText().toString().trim()).put("contactName", contactField.getText().toString().trim()).put("phone", UiHelper.toWesternDigits(phoneField.getText().toString().trim())).put("outcome", outcomeValue[0]).put("nextVisitDay", "later".equals(outcomeValue[0]) ? nextVisitValue2[0] : "").put("note", noteField.getText().toString().trim());
        } catch (Exception ignored) {
        }
        // Busy is set only after every check passes, so a rejected click leaves the form usable.
        this.busyFlag[0] = true;
        this.statusView.setText("\u062c\u0627\u0631\u064d \u0627\u0644\u062d\u0641\u0638\u2026");
        FieldRepController fieldOpsPanel = this.controller;
        // The same busy flag, status view, handler, loader and dialog are passed on, along with
        // the outcome array, to VisitSaveTask kind 0.
        VisitSaveTask saveTask = new VisitSaveTask(fieldOpsPanel, visit, this.activity, this.busyFlag, this.statusView, this.handler, this.loader, this.progressDialog, outcomeValue, 0);
        // With location on, the save task is not run here; it goes through LocationTask and
        // LocationCallbackAdapter kind 11 after obtainDeviceLocation is asked for a location.
        if (this.locationCheckBox.isChecked()) {
            Host host = fieldOpsPanel.host;
            callbacks.LocationTask task = new callbacks.LocationTask(visit, 7, saveTask);
            ((ActivityBridge) host).activity.obtainDeviceLocation(true, new adapters.LocationCallbackAdapter(11, task));
            return;
        }
        // Without location, the save starts straight away on the click's thread.
        saveTask.run();
    }
}

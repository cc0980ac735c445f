/*
 * Dialog button handler whose kind decides what a press does. Kinds 0, 1 and 2 forward the stored
 * objects, along with the dialog and button index, to the MainActivity callbacks for feedback,
 * owner-member save and birth-date picking. Any other kind builds and shows a non-cancelable
 * spinner dialog. It then runs a BackgroundTaskRunnable of kind 3 on the activity's executor to
 * fetch the official record, handing it that dialog.
 */
package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object fourthArg;
    public final Object thirdArg;
    public final Object fifthArg;

    /**
     * Kind 0 constructor. The list is stored in the fourth slot and the second spinner in the
     * third, which is where run() reads them.
     */
    public DialogChoiceListener(MainActivity firstArg, Spinner secondArg, ArrayList fourthArg, Spinner thirdArg, EditText fifthArg) {
        this.kind = 0;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.fourthArg = fourthArg;
        this.thirdArg = thirdArg;
        this.fifthArg = fifthArg;
    }

    /**
     * General constructor. The kind must match the slot casts in run().
     */
    public DialogChoiceListener(Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, Object fifthArg, int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.fifthArg = fifthArg;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                MainActivity.onFeedbackFormSend((MainActivity) this.firstArg, (Spinner) this.secondArg, (ArrayList) this.fourthArg, (Spinner) this.thirdArg, (EditText) this.fifthArg, dialogInterface, i);
                return;
            case 1:
                MainActivity.onOwnerMemberSaveClick((MainActivity) this.firstArg, (BranchRule) this.secondArg, (Permissions) this.thirdArg, (SendSchedule) this.fourthArg, (boolean[]) this.fifthArg, dialogInterface, i);
                return;
            case 2:
                MainActivity.onBirthDatePicked((int[]) this.firstArg, (NumberPicker) this.secondArg, (NumberPicker) this.thirdArg, (NumberPicker) this.fourthArg, (EditText) this.fifthArg, dialogInterface, i);
                return;
            default:
            	Host host = (Host) this.firstArg;
            	String subject = (String) this.secondArg;
            	String recordKey = (String) this.thirdArg;
                // The period index is read from a one-element array at click time, so the latest
                // selection is used. For example, 0 picks RewardsUtils.periodKeys[0]. The index
                // must be valid for periodKeys.
                String period = RewardsUtils.periodKeys[((int[]) this.fourthArg)[0]];
                // Likewise, the day is the current first element of the shared array.
                String day = ((String[]) this.fifthArg)[0];
                // The host must be an ActivityBridge, because its activity supplies the context
                // and the executor.
                ActivityBridge bridge = (ActivityBridge) host;
                MainActivity activity = bridge.activity;
                LinearLayout row = UiHelper.createHorizontalLayout(activity);
                // Padding is 24 dp at the sides and 20 dp at the top and bottom, converted to
                // pixels for this activity.
                row.setPadding(UiHelper.dp(activity, 24.0F), UiHelper.dp(activity, 20.0F), UiHelper.dp(activity, 24.0F), UiHelper.dp(activity, 20.0F));
                ProgressBar spinner = new ProgressBar(activity);
                spinner.setIndeterminateTintList(ColorStateList.valueOf(UiHelper.colorGold));
                ViewGroup.MarginLayoutParams spinnerParams = new LinearLayout.LayoutParams(UiHelper.dp(activity, 32.0F), UiHelper.dp(activity, 32.0F));
                spinnerParams.setMarginEnd(UiHelper.dp(activity, 14.0F));
                row.addView(spinner, spinnerParams);
                row.addView(UiHelper.createTextView(activity, "\u062c\u0627\u0631\u064d \u0625\u0639\u062f\u0627\u062f \u0627\u0644\u0633\u062c\u0644 \u0627\u0644\u0631\u0633\u0645\u064a\u2026", 15, UiHelper.colorTextPrimary, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
                // Not cancelable, so the user cannot close it while the record is being prepared.
                Dialog loading = new AlertDialog.Builder(activity).setView(row).setCancelable(false).create();
                loading.show();
                // The host, subject, key, period and day fill slots one to five and the dialog
                // fills slot six, in the order that kind 3 reads them off the UI thread.
                bridge.activity.executor.execute(new BackgroundTaskRunnable(host, subject, recordKey, period, day, activity, loading, 3));
                return;
        }
    }
}

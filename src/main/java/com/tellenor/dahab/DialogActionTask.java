/*
 * Packs one of six deferred UI callbacks into a single Runnable. Each constructor fixes kind and
 * stores its arguments in five untyped slots. run switches on kind, casts the slots back and
 * passes them to a MainActivity static method, except kind 0, which finishes a send action itself.
 * Slot order differs between constructors, so a case's casts only fit the constructor that sets
 * that kind; any other combination would throw ClassCastException at run time.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DialogActionTask implements Runnable {
    // Selects which callback runs; the slots hold that callback's arguments.
    public final int kind;
    public final MainActivity activity;
    public final Object slot1;
    public final Object slot2;
    public final Object slot3;
    public final Object slot4;
    public final Object slot5;

    /**
     * Kind 3 is the only constructor that stores its arguments in parameter order, slot1 to slot5.
     */
    public DialogActionTask(
            MainActivity activity,
            EditText editText,
            String[] errors,
            EditText noteInput,
            TextView saveErrorView,
            TextView saveButton) {
        this.kind = 3;
        this.activity = activity;
        this.slot1 = editText;
        this.slot2 = errors;
        this.slot3 = noteInput;
        this.slot4 = saveErrorView;
        this.slot5 = saveButton;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            // Kind 0 ends a send: it clears the busy flag in stateRef[0] and restores the button
            // label before reporting the result.
            boolean[] stateRef = (boolean[]) slot2;
            TextView saveButton = (TextView) slot4;
            String saveError = (String) slot3;
            TextView noteInput = (EditText) slot1;
            Runnable[] reloadRef = (Runnable[]) slot5;
            stateRef[0] = false;
            saveButton.setText("إرسال");
            // A non-null error goes to showSnackbar and leaves the typed note in place. Success
            // clears the note and runs reloadRef[0], which must already be set by then.
            if (saveError != null) {
                UiFactory.showSnackbar(activity, saveError, true);
            } else {
                noteInput.setText("");
                reloadRef[0].run();
            }
            return;
        case 1:
            // The kind 1 constructor stores the selection in slot2 and the selection list in
            // slot1, so the reads here mirror that swapped storage.
            SupportMessage selection = (SupportMessage) slot2;
            String messageFilter = (String) slot3;
            ArrayList conversationView = (ArrayList) slot4;
            ArrayList selectionRef = (ArrayList) slot1;
            LinearLayout threadContainer = (LinearLayout) slot5;
            MainActivity.renderSupportMessage(activity, selection, messageFilter, conversationView,
                    selectionRef, threadContainer);
            return;
        case 2:
            // Kind 2 reads disableAction from slot3 and disableStatement from slot1, the slots its
            // constructor wrote.
            String disableAction = (String) slot3;
            String disableRef = (String) slot2;
            JSONObject accountData = (JSONObject) slot4;
            String disableStatement = (String) slot1;
            AccountStatusConfirm disableConfirm = (AccountStatusConfirm) slot5;
            MainActivity.submitAccountStatusChange(activity, disableAction, disableRef, accountData,
                    disableStatement, disableConfirm);
            return;
        case 3:
            EditText assigneeInput = (EditText) slot1;
            String[] titleRef = (String[]) slot2;
            EditText noteSlot = (EditText) slot3;
            TextView errorSlot = (TextView) slot4;
            TextView saveSlot = (TextView) slot5;
            MainActivity.submitBusinessAssignment(activity, assigneeInput, titleRef, noteSlot, errorSlot, saveSlot);
            return;
        case 4:
            // The EditText given as the kind 4 constructor's third argument sits in slot1 and is
            // passed on here as the date input.
            String[] homeRef = (String[]) slot2;
            Spinner defaultSpinner = (Spinner) slot4;
            EditText dateInput = (EditText) slot1;
            String code = (String) slot3;
            AlertDialog visitDialog = (AlertDialog) slot5;
            MainActivity.submitVisitDialog(activity, homeRef, defaultSpinner, dateInput, code, visitDialog);
            return;
        default:
            // The default branch serves kind 5 and any other kind value, but only the kind 5
            // constructor fills the slots with these types.
            String[] todayError = (String[]) slot2;
            Runnable[] upcomingErrorRef = (Runnable[]) slot5;
            OptionDialog banner = (OptionDialog) slot4;
            LinearLayout todayContainer = (LinearLayout) slot1;
            String filter = (String) slot3;
            MainActivity.loadScheduleList(activity, todayError, upcomingErrorRef,
                    banner, todayContainer, filter);
            return;
        }
    }

    /**
     * Kind 1 stores the selection in slot2 and selectionRef in slot1; run reads them back from
     * those same slots.
     */
    public DialogActionTask(
            MainActivity activity,
            SupportMessage selection,
            String messageFilter,
            ArrayList conversationView,
            ArrayList selectionRef,
            LinearLayout threadContainer) {
        this.kind = 1;
        this.activity = activity;
        this.slot2 = selection;
        this.slot3 = messageFilter;
        this.slot4 = conversationView;
        this.slot1 = selectionRef;
        this.slot5 = threadContainer;
    }

    /**
     * Kind 2 stores disableStatement in slot1 and disableAction in slot3, the reverse of their
     * parameter order.
     */
    public DialogActionTask(
            MainActivity activity,
            String disableAction,
            String disableRef,
            JSONObject accountData,
            String disableStatement,
            AccountStatusConfirm disableConfirm) {
        this.kind = 2;
        this.activity = activity;
        this.slot3 = disableAction;
        this.slot2 = disableRef;
        this.slot4 = accountData;
        this.slot1 = disableStatement;
        this.slot5 = disableConfirm;
    }

    /**
     * Kind 4 stores the errors array in slot2, the spinner in slot4 and the EditText in slot1.
     */
    public DialogActionTask(
            MainActivity activity,
            String[] errors,
            Spinner spinner,
            EditText nameInput,
            String code,
            AlertDialog dialog) {
        this.kind = 4;
        this.activity = activity;
        this.slot2 = errors;
        this.slot4 = spinner;
        this.slot1 = nameInput;
        this.slot3 = code;
        this.slot5 = dialog;
    }

    /**
     * Kind 5 has no case of its own; run handles it in the default branch.
     */
    public DialogActionTask(
            MainActivity activity,
            String[] todayError,
            Runnable[] upcomingErrorRef,
            OptionDialog banner,
            LinearLayout todayContainer,
            String filter) {
        this.kind = 5;
        this.activity = activity;
        this.slot2 = todayError;
        this.slot5 = upcomingErrorRef;
        this.slot4 = banner;
        this.slot1 = todayContainer;
        this.slot3 = filter;
    }

    /**
     * This constructor takes activity fourth but still assigns it, because kind 0 needs the
     * activity for its snackbar.
     */
    public DialogActionTask(
            boolean[] stateRef,
            TextView saveButton,
            String saveError,
            MainActivity activity,
            EditText noteInput,
            Runnable[] reloadRef) {
        this.kind = 0;
        this.slot2 = stateRef;
        this.slot4 = saveButton;
        this.slot3 = saveError;
        this.activity = activity;
        this.slot1 = noteInput;
        this.slot5 = reloadRef;
    }
}

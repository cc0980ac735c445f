/*
 * Defers setup of an owner member dialog until it is shown. The dialog, six input fields,
 * permissions, schedule, title and enabled flag are captured at construction and all handed to
 * MainActivity.onOwnerMemberDialogShow.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText fieldOne;
    public final EditText fieldThree;
    public final EditText fieldTwo;
    public final boolean enabled;
    public final String title;
    public final EditText fieldFour;
    public final EditText fieldFive;
    public final EditText fieldSix;
    public final Permissions state;
    public final SendSchedule profile;


    /**
     * Parameters arrive as fields one to six in order, but onShow forwards fieldThree, enabled and
     * title before fieldFour, so keep both orders in step when adding a field.
     */
    public DialogShowListener(AlertDialog dialog, EditText fieldOne, EditText fieldTwo, EditText fieldThree, EditText fieldFour, EditText fieldFive, EditText fieldSix, MainActivity activity, SendSchedule profile, Permissions state, String title, boolean enabled) {

        this.activity = activity;
        this.dialog = dialog;
        this.fieldOne = fieldOne;
        this.fieldTwo = fieldTwo;
        this.fieldThree = fieldThree;
        this.enabled = enabled;
        this.title = title;
        this.fieldFour = fieldFour;
        this.fieldFive = fieldFive;
        this.fieldSix = fieldSix;
        this.state = state;
        this.profile = profile;
    }
    @Override
    public final void onShow(DialogInterface dialog) {
        // Passes the stored dialog and the dialog given by the callback as separate arguments.
        MainActivity.onOwnerMemberDialogShow(this.activity, this.dialog, this.fieldOne, this.fieldTwo, this.fieldThree, this.enabled, this.title, this.fieldFour, this.fieldFive, this.fieldSix, this.state, this.profile, dialog);
    }
}

/*
 * Passes the dialog and the chosen index to one of three static MainActivity choice handlers
 * picked by mode. The target and payload are stored as loosely typed objects and cast only when a
 * click arrives.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONArray;

public final class DialogClickListener7 implements DialogInterface.OnClickListener {
    /**
     * Typed as KeyEvent.Callback so it can hold either an activity or an EditText. If the mode
     * does not match the stored types, the click fails with ClassCastException.
     */
    public final KeyEvent.Callback target;
    public final Object payload;
    public final int mode;


    public DialogClickListener7(KeyEvent.Callback target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The target and payload casts depend on mode: 0 needs MainActivity with BranchRule, 1
        // needs EditText with String[], and other values need MainActivity with JSONArray[].
        switch (mode) {
            case 0:
                MainActivity.onOwnerMemberChoice((MainActivity) target, (BranchRule) payload, dialog, which);
                return;
            case 1:
                MainActivity.pickBusinessCategoryChoice((EditText) target, (String[]) payload, dialog, which);
                return;
            default:
                MainActivity.onMapAppChosen((MainActivity) target, (JSONArray[]) payload, dialog, which);
                return;
        }
    }
}

/*
 * Gives light vibration feedback on a click, then passes its two stored strings to the owner
 * FieldRepContext: mode 0 reloads, and any other mode asks for delete confirmation.
 */
package com.tellenor.dahab;

import android.view.View;

public final class ActionClickListener2 implements View.OnClickListener {
    public final FieldRepContext owner;
    public final String firstArg;
    public final String secondArg;
    public final int mode;


    public ActionClickListener2(FieldRepContext owner, String firstArg, String secondArg, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                // Vibration runs before the owner call in both branches, so feedback happens even
                // if that call throws.
                RewardsUtils.vibrateLight(view);
                owner.reload(firstArg, secondArg);
                return;
            default:
                RewardsUtils.vibrateLight(view);
                owner.confirmDelete(firstArg, secondArg);
                return;
        }
    }
}

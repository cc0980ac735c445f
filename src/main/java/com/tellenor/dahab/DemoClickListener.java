/*
 * Gives light haptic feedback on the field rep panel, then opens the new visit dialog for any
 * nonzero mode, or opens a fixed demo page through openLink for mode 0.
 */
package com.tellenor.dahab;

import android.view.View;

public final class DemoClickListener implements View.OnClickListener {
    public final int mode;
    public final FieldRepController presenter;

    public DemoClickListener(FieldRepController field, int n) {
        mode = n;
        this.presenter = field;
    }
    @Override
    public final void onClick(View view) {
        int i = mode;
        if (i != 0) {
            FieldRepController fieldOpsPanel = this.presenter;
            // Throws NullPointerException here when presenter is null, before the vibration.
            fieldOpsPanel.getClass();
            RewardsUtils.vibrateLight(view);
            fieldOpsPanel.showNewVisitDialog();
            return;
        }
        FieldRepController fieldOpsPanel2 = this.presenter;
        fieldOpsPanel2.getClass();
        RewardsUtils.vibrateLight(view);
        fieldOpsPanel2.openLink("https://loyalty.example/business-demo");
    }
}

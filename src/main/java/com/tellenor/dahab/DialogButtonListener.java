/*
 * Created by OptionDialog.addButton, one for each button. The dialog reference is used only to
 * reach its underlying Dialog for dismissal.
 */
package com.tellenor.dahab;

import android.view.View;

/** ينفّذ زر حوار الخيارات، مع إغلاق الحوار اختيارياً قبل تشغيل الإجراء. */
public final class DialogButtonListener implements View.OnClickListener {
    public final OptionDialog dialog;
    public final boolean dismissOnClick;
    public final Runnable action;

    public DialogButtonListener(OptionDialog dialog, boolean dismissOnClick, Runnable action) {
        this.dialog = dialog;
        this.dismissOnClick = dismissOnClick;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        RewardsUtils.vibrateLight(v);
        // Dismissal comes before the action, so a dialog the action opens appears after this one
        // has closed. A null action leaves the button as close-only, or as feedback-only when it
        // does not dismiss.
        if (dismissOnClick) dialog.dialog.dismiss();
        if (action != null) action.run();
    }
}

/*
 * Wraps a Dialog with its header and button container. Callers add buttons and then call show.
 */
package com.tellenor.dahab;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

/** حوار خيارات: رأس وحاوية تُضاف إليها الأزرار. */
public final class OptionDialog {
    public final Dialog dialog;

    public final LinearLayout header, container;

    public OptionDialog(Dialog dialog, LinearLayout header, LinearLayout container) {
        this.dialog = dialog;
        this.header = header;
        this.container = container;
    }

    /**
     * Buttons appear in the container in the order they are added. Each one is built by UiFactory
     * from the dialog's context with null as its third argument, and gets its own
     * DialogButtonListener.
     */
    public final void addButton(String label, int iconRes, Runnable action, boolean dismissOnClick) {
        View button = UiFactory.createButton(dialog.getContext(), label, null, iconRes);
        button.setOnClickListener(new DialogButtonListener(this, dismissOnClick, action));
        container.addView(button);
    }

    public final void show() { dialog.show(); }
}

/*
 * Dialog item listener that passes the item list, the dialog and the chosen position to
 * onListDialogChoice for mode 0, or to runChosenListItem for any other mode.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog list-choice handlers dispatched on {@link #mode}.
 */
public final class ListClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Held by reference, so changes made to the list after construction are seen at click time.
     */
    public final ArrayList items;

    public ListClickListener(ArrayList items, int mode) {
        this.mode = mode;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (mode) {
            case 0: MainActivity.onListDialogChoice(items, d, which); break;
            default: MainActivity.runChosenListItem(items, d, which); break;
        }
    }
}

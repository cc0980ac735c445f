/*
 * Runs cleanup when a dialog is dismissed. owner and extra are stored as Object and cast according
 * to mode. Mode 0 needs a Handler and a BackgroundTaskRunnable, and any other mode needs a
 * MainActivity and a LinearLayout. A mismatch throws ClassCastException at dismiss time.
 */
package com.tellenor.dahab;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.LinearLayout;

/**
 * Dialog dismiss hooks (case 0 removes a pending callback from a handler,
 * otherwise forwards to {@code MainActivity.onAnnouncementsSheetDismissed}).
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object owner;
    public final Object extra;

    public DismissListener(Object owner, int mode, Object extra) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        switch (mode) {
            // removeCallbacks drops pending posts of this runnable from the handler's queue, so
            // none of them fires after the dialog is gone.
            case 0: ((Handler) owner).removeCallbacks((BackgroundTaskRunnable) extra); break;
            default: MainActivity.onAnnouncementsSheetDismissed((MainActivity) owner, (LinearLayout) extra, d); break;
        }
    }
}

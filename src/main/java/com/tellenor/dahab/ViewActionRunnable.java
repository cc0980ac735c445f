/*
 * A Runnable that passes an int to one of two MainActivity helpers, casting target to the type
 * that helper needs.
 */
package com.tellenor.dahab;

import android.view.KeyEvent;
import android.widget.EditText;

public final class ViewActionRunnable implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;
    public final int keyCode;

    public ViewActionRunnable(KeyEvent.Callback target, int keyCode, int mode) {
        this.mode = mode;
        this.target = target;
        this.keyCode = keyCode;
    }

    @Override
    public final void run() {
        // Mode 0 needs an EditText target for setQuickAmount. Any other mode needs a MainActivity
        // target for scrollToChild, or the cast throws.
        switch (mode) {
        case 0:
            MainActivity.setQuickAmount((EditText) target, keyCode);
            return;
        default:
            MainActivity.scrollToChild((MainActivity) target, keyCode);
        }
    }
}

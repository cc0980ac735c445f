/*
 * A Runnable that passes the captured view to MainActivity.showView when mode is 0, and to
 * addOwnerMemberClicked for any other mode.
 */
package com.tellenor.dahab;

import android.view.View;

public final class ViewTask implements Runnable {
    public final int mode;
    public final View view;

    public ViewTask(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default:
                MainActivity.addOwnerMemberClicked(this.view);
                return;
            case 0:
                break;
        }
        MainActivity.showView(this.view);
    }
}

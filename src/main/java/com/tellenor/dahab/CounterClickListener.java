/*
 * A click handler for TransactionLog controls; each mode gives click feedback, then shows more
 * rows, reloads or opens a date picker.
 */
package com.tellenor.dahab;

import android.view.View;

public final class CounterClickListener implements View.OnClickListener {
    public final int mode;
    public final TransactionLog owner;

    public CounterClickListener(TransactionLog transactionLog, int mode) {
        this.mode = mode;
        this.owner = transactionLog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                RewardsUtils.clickFeedback(view);
                // Each tap shows 100 more rows; ViewRunnable resets pageSize to 100 when new data
                // arrives.
                this.owner.pageSize += 100;
                this.owner.renderContent();
                return;
            case 1:
                RewardsUtils.clickFeedback(view);
                // Spins the view one full turn counterclockwise over 600 ms as the reload starts.
                view.animate().rotationBy(-360.0f).setDuration(600L).start();
                this.owner.reload();
                return;
            case 2:
                RewardsUtils.clickFeedback(view);
                // Mode 2 passes true; every mode other than 0, 1 and 2 passes false.
                this.owner.pickDate(true);
                return;
            default:
                RewardsUtils.clickFeedback(view);
                this.owner.pickDate(false);
                return;
        }
    }
}

/*
 * A deferred TransactionLog action: mode 0 clears the failure flag and loads the current filter
 * again, and any other mode runs reload.
 */
package com.tellenor.dahab;

public final class PanelRunnable implements Runnable {
    public final int mode;
    public final TransactionLog owner;

    public PanelRunnable(TransactionLog transactionLog, int mode) {
        this.mode = mode;
        this.owner = transactionLog;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The flag is cleared before loading, so the retry starts from a non-failed state.
                this.owner.loadFailed = false;
                this.owner.loadCurrentFilter();
                return;
            default:
                this.owner.reload();
                return;
        }
    }
}

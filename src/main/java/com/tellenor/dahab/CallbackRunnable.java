/*
 * A Runnable that, when run, asks a DashboardStats target to load with true.
 */
package com.tellenor.dahab;

public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final DashboardStats target;

    public CallbackRunnable(DashboardStats target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Mode 0 and every other mode value make the same load(true) call.
        switch (mode) {
        case 0:
            target.load(true);
            return;
        default:
            target.load(true);
        }
    }
}

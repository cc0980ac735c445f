/*
 * Runnable carrying a timestamp whose mode picks the job: mode 0 resubmits the same message and
 * timestamp as a mode 1 task on the core's disk-write executor, mode 1 appends the message to the
 * log store, and any other mode closes a dialog through a MainActivity helper.
 */
package app.support;

import S0.p_2;
import S0.u_2;
import S0.w_2;

import android.app.Dialog;

import com.tellenor.dahab.MainActivity;

public final class TimedRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final long timestamp;
    public final Object payload;

    public TimedRunnable(u_2 core, long timestamp, String message, int mode) {
        this.mode = mode;
        this.owner = core;
        this.timestamp = timestamp;
        this.payload = message;
    }

    /**
     * Fixed to mode 2, which reaches the default branch.
     */
    public TimedRunnable(MainActivity mainActivity, Dialog dialog, long timestamp) {
        this.mode = 2;
        this.owner = mainActivity;
        this.payload = dialog;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                u_2 core = (u_2) this.owner;
                String message = (String) this.payload;
                // The timestamp travels unchanged, so the log entry keeps the caller's time rather
                // than the time the write runs.
                core.executors.diskWrite.submit(new TimedRunnable(core, this.timestamp, message, 1));
                return;
            case 1:
                u_2 logCore = (u_2) this.owner;
                String logMessage = (String) this.payload;
                p_2 controller = logCore.controller;
                w_2 handler = controller.crashHandler;
                // Write the line only while the handler's flag is not set.
                if (handler == null || !handler.handlingCrash.get()) {
                    controller.logs.logStore.writeToLog(logMessage, this.timestamp);
                    return;
                }
                return;
            default:
                MainActivity.closeShamCashCard((MainActivity) this.owner, (Dialog) this.payload, this.timestamp);
                return;
        }
    }
}

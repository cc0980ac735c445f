/*
 * A text watcher that acts only after a change, in one of two ways fixed at construction:
 * restarting a delayed task, or setting a shared int and running a task at once.
 */
package com.tellenor.dahab;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

public final class DebouncedTextWatcher2 implements TextWatcher {
    public final int mode;
    /**
     * Holds a Handler in mode 0 and an int[] otherwise; task is a BackgroundTaskRunnable or a
     * Runnable[] to match, and a mismatch fails with ClassCastException in afterTextChanged.
     */
    public final Object handler;
    public final Object task;

    public DebouncedTextWatcher2(Object handler, int mode, Object task) {
        this.mode = mode;
        this.handler = handler;
        this.task = task;
    }

    private final void ignoreBeforeChange(CharSequence text, int start, int before, int count) {
    }

    private final void ignoreOnChange(CharSequence text, int start, int before, int count) {
    }

    private final void ignoreAfterChange(CharSequence text, int start, int before, int count) {
    }

    private final void ignoreUnused(CharSequence text, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.mode) {
            case 0:
                Handler handler = (Handler) this.handler;
                BackgroundTaskRunnable backgroundTaskRunnable = (BackgroundTaskRunnable) this.task;
                // Cancelling the pending post first means each change restarts the 600 ms wait, so
                // the task runs once, after the text stops changing for that long.
                handler.removeCallbacks(backgroundTaskRunnable);
                handler.postDelayed(backgroundTaskRunnable, 600L);
                return;
            // On every change, writes 50 into the first slot of the shared int array and then runs
            // the first stored Runnable.
            default:
                ((int[]) this.handler)[0] = 50;
                ((Runnable[]) this.task)[0].run();
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        int mode = this.mode;
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        int mode = this.mode;
    }
}

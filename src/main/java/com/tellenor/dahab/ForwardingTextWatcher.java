/*
 * Text watcher that runs a stored task after every edit and does nothing in the before and during
 * callbacks. Kind 0 requires the task to be a MultiTaskRunnable, and every other kind requires a
 * Listener.
 */
package com.tellenor.dahab;

import android.text.Editable;
import android.text.TextWatcher;

public final class ForwardingTextWatcher implements TextWatcher {
    public final int kind;
    public final Runnable task;

    public ForwardingTextWatcher(Runnable runnable, int kind) {
        this.kind = kind;
        this.task = runnable;
    }

    private final void ignoreBeforeChange(CharSequence charSequence, int i, int i2, int i3) {
    }

    private final void ignoreBeforeChangeForListener(CharSequence charSequence, int i, int i2, int i3) {
    }

    private final void ignoreTextChange(CharSequence charSequence, int i, int i2, int i3) {
    }

    private final void ignoreTextChangeForListener(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The cast only fixes the type; both branches simply run the task with no arguments.
        switch (kind) {
            case 0:
                ((MultiTaskRunnable) task).run();
                return;
            default:
                ((Listener) task).run();
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int kind = this.kind;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int kind = this.kind;
    }
}

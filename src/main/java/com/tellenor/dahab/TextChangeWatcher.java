/*
 * Calls the stored DialogActionTask once after each text change on the watched field, whatever the
 * mode; the before-change and during-change hooks do nothing. afterTextChanged also fires for
 * programmatic setText, so a callback that rewrites this same field triggers itself again.
 */
package com.tellenor.dahab;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher that runs the callback after every text change.
 */
public final class TextChangeWatcher implements TextWatcher {
    public final int mode;
    public final DialogActionTask callback;

    public TextChangeWatcher(DialogActionTask callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
            case 0: break;
            default: break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 1: break;
            default: break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            // Runs once the Editable already holds the new text, so the callback reads the updated
            // content.
            case 0: callback.run(); return;
            default: callback.run(); return;
        }
    }

    private void onTextStartD(CharSequence s, int start, int before, int count) {
    }

    private void onTextStartC(CharSequence s, int start, int before, int count) {
    }

    private void onTextStartB(CharSequence s, int start, int before, int count) {
    }

    private void onTextStartA(CharSequence s, int start, int before, int count) {
    }
}

/*
 * A Callable that reads an EditText through a MainActivity helper. Mode 0 uses readInputText, any
 * other mode uses readInputValue, and call returns whatever that helper returns.
 */
package com.tellenor.dahab;

import android.widget.EditText;

import java.util.concurrent.Callable;

public final class EditTextReader implements Callable {
    public final int mode;
    public final EditText editText;

    public EditTextReader(EditText editText, int mode) {
        this.mode = mode;
        this.editText = editText;
    }

    @Override
    public final Object call() {
        switch (mode) {
        case 0:
            return MainActivity.readInputText(editText);
        default:
            return MainActivity.readInputValue(editText);
        }
    }
}

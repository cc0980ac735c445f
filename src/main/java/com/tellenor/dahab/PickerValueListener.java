/*
 * NumberPicker listener that forwards the owning task, the picker and its old and new values to
 * MainActivity. Mode 0 goes to onBirthDatePickerChanged and any other mode to
 * onPickerValueChanged.
 */
package com.tellenor.dahab;

import app.support.TaskRunnable;
import android.widget.NumberPicker;

/** Single-line number picker listeners dispatched on field {@code mode}. */
public final class PickerValueListener implements NumberPicker.OnValueChangeListener {
    public final int mode;
    public final TaskRunnable owner;

    public PickerValueListener(TaskRunnable owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        switch (mode) {
            // The values are forwarded unchanged, so a wrapping picker can report a jump such as
            // maximum to minimum.
            case 0: MainActivity.onBirthDatePickerChanged(owner, picker, oldVal, newVal); break;
            default: MainActivity.onPickerValueChanged(owner, picker, oldVal, newVal); break;
        }
    }
}

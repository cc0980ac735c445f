/*
 * Handles a date picked in a DatePickerDialog. Kind 0 forwards to MainActivity's range handler
 * with a long array and a button. Any other kind writes the date as year-month-day text into a
 * one-element holder and the label, never later than today.
 */
package com.tellenor.dahab;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Locale;

public final class DatePickerListener implements DatePickerDialog.OnDateSetListener {

    public final int kind;

    public final Object payload;
    public final TextView target;

    public DatePickerListener(Object payload, TextView target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void onDateSet(DatePicker picker, int year, int month, int day) {
        switch (kind) {
        case 0:
            MainActivity.onRangeDatePicked((long[]) payload, (Button) target, picker, year, month, day);
            return;
        default:
            String[] holder = (String[]) payload;
            // The picker's month is zero-based, hence month + 1.
            String chosen = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            // Plain string comparison works because the zero-padded, fixed-width format sorts like
            // the dates. A future pick becomes todayKey.
            if (chosen.compareTo(FieldRepController.todayKey()) > 0) chosen = FieldRepController.todayKey();
            holder[0] = chosen;
            target.setText(chosen);
            return;
        }
    }
}

/*
 * Takes the date picked for a follow-up visit and acts on it according to state.mode. Mode 6
 * stores it in a one-element holder and shows it in a label. Any other mode passes it straight to
 * the controller as a "later" outcome for the visit code.
 */
package com.tellenor.dahab;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Locale;

import callbacks.LocationTask;

public final class ScheduledDateListener implements DatePickerDialog.OnDateSetListener {

    public final LocationTask state;

    public ScheduledDateListener(LocationTask state) {
        this.state = state;
    }

    @Override
    public final void onDateSet(DatePicker picker, int year, int month, int day) {
        // The picker's month is zero-based, hence month + 1. Locale.US keeps the digits ASCII so
        // the text compares and parses predictably.
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        switch (state.mode) {
        case 6: {
                String[] holder = (String[]) state.payload;
                TextView label = (TextView) state.owner;
                holder[0] = date;
                label.setText("موعد الزيارة اللاحقة: " + date);
                return;
            }
        default: {
                FieldRepController self = (FieldRepController) state.owner;
                String visitCode = (String) state.payload;
                self.updateVisitOutcome(visitCode, "later", date);
            }
        }
    }
}

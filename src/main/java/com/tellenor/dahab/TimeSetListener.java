/*
 * Time picker callback that passes the chosen hour and minute, with the picker, the SendSchedule
 * and the Button to update, to the MainActivity handler for the access window's start or end.
 */
package com.tellenor.dahab;

import android.widget.Button;

/**
 * kind chooses which MainActivity handler gets the picked time; any kind other than 0 calls
 * onAccessEndTimeSet.
 */
public final class TimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener {
    public final int kind;
    public final SendSchedule schedule;
    public final Button button;

    public TimeSetListener(final SendSchedule schedule, final Button button, final int kind) {
        this.kind = kind;
        this.schedule = schedule;
        this.button = button;
    }

    @Override
    public final void onTimeSet(android.widget.TimePicker picker, int hour, int min) {
        // hour and min are forwarded exactly as the picker reports them, with no conversion here.
        switch (kind) {
            case 0:
                MainActivity.onAccessStartTimeSet(schedule, button, picker, hour, min);
                break;
            default:
                MainActivity.onAccessEndTimeSet(schedule, button, picker, hour, min);
                break;
        }
    }
}

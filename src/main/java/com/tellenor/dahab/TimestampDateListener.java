/*
 * Sets one end of the ledger's custom date range, keeps the range ordered and drops loaded data so
 * the new range is fetched from scratch.
 */
package com.tellenor.dahab;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Range picker for the ledger; the picked day becomes midnight in TransactionLog.gmtPlus3, not
 * device time.
 */
public final class TimestampDateListener implements DatePickerDialog.OnDateSetListener {

    public final boolean isStart;

    public final TransactionLog owner;

    public TimestampDateListener(TransactionLog owner, boolean isStart) {
        this.owner = owner;
        this.isStart = isStart;
    }

    @Override
    public final void onDateSet(DatePicker picker, int year, int month, int day) {
        Calendar startOfDay = Calendar.getInstance(TransactionLog.gmtPlus3);
        // clear zeroes every field, including milliseconds, which set does not touch, so the
        // result is exactly midnight.
        startOfDay.clear();
        startOfDay.set(year, month, day, 0, 0, 0);
        long millis = startOfDay.getTimeInMillis();
        if (isStart) {
            owner.customFrom = millis;
            // Keeps from no later than to. Picking a start after the current end moves the end to
            // that same day.
            if (owner.customTo < millis) owner.customTo = millis;
        } else {
            owner.customTo = millis;
            // Likewise, picking an end before the current start pulls the start back to that day.
            if (owner.customFrom > millis) owner.customFrom = millis;
        }
        // Setting data to null makes the reference check in BackgroundTask kind 3 discard replies
        // still in flight for the old range.
        owner.data = null;
        owner.extraTransactions.clear();
        owner.error = null;
        // Paging restarts at 100 rows for the new range.
        owner.pageSize = 100;
        owner.renderRangeBar();
        owner.reload();
    }
}

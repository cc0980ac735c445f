/*
 * Picks one of eight click actions by mode: copying a field code, opening one of two date pickers,
 * or handing the click to a MainActivity handler. The three untyped slots change role with the
 * mode and are cast back on each click, so a slot filled with the wrong type fails only when the
 * view is tapped.
 */
package com.tellenor.dahab;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import callbacks.LocationTask;

public final class ViewClickHandler implements View.OnClickListener {
    public final int mode;
    public final Object data;
    public final Object host;
    public final Object extra;

    /**
     * Stores the activity in data, while the last constructor stores its first argument in host
     * instead. A call with a MainActivity and a View resolves to this one, so check which order a
     * caller relies on.
     */
    public ViewClickHandler(MainActivity activity, Object host, View extra, int mode) {
        this.mode = mode;
        this.data = activity;
        this.host = host;
        this.extra = extra;
    }

    /**
     * Fixes mode 4, the function button case, with the Button in host and the string in extra.
     */
    public ViewClickHandler(MainActivity data, String extra, Button host) {
        mode = 4;
        this.data = data;
        this.extra = extra;
        this.host = host;
    }

    public ViewClickHandler(Object host, Object data, Object extra, int mode) {
        this.mode = mode;
        this.host = host;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(View it) {
        switch (mode) {
            case 0: {
                FieldRepController panel = (FieldRepController) host;
                Activity activity = (MainActivity) data;
                String code = (String) extra;
                RewardsUtils.vibrateLight(it);
                // When no clipboard service is returned, the copy is skipped but the confirmation
                // toast still appears.
                ClipboardManager systemService = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (systemService != null) {
                    systemService.setPrimaryClip(ClipData.newPlainText("Aurum field code", code));
                }
                panel.host.activity.toast("\u0646\u064f\u0633\u062e \u2713");
                return;
            }
            case 1: {
                FieldRepController panel = (FieldRepController) host;
                String[] selectedDate = (String[]) data;
                TextView label = (TextView) extra;
                // An empty stored date falls back to todayKey, and the LocationTask receives the
                // same array and label.
                panel.showDatePicker(selectedDate[0].isEmpty() ? FieldRepController.todayKey() : selectedDate[0],
                        new LocationTask(selectedDate, 6, label));
                return;
            }
            case 2: {
                // Cases 2 to 6 only cast the slots and pass them, with the clicked view, to
                // MainActivity.
                MainActivity.pickRangeDate((MainActivity) data, (long[]) host, (Button) extra, it);
                return;
            }
            case 3: {
                MainActivity.onCoordinatesClick((double[]) host, (boolean[]) data, (Listener) extra, it);
                return;
            }
            case 4: {
                MainActivity.onFunctionButtonClick((MainActivity) data, (String) extra, (Button) host, it);
                return;
            }
            case 5: {
                MainActivity.onStatusButtonClick((MainActivity) data, (Button) host, (TextView) extra, it);
                return;
            }
            case 6: {
                MainActivity.selectNextSpinnerOption((MainActivity) data, (String[]) host, (Spinner) extra, it);
                return;
            }
            default: {
                String[] selectedDate = (String[]) host;
                MainActivity activity = (MainActivity) data;
                TextView label = (TextView) extra;
                // A stored "2024-03-09" gives month index 2, since Calendar months start at 0.
                Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("Asia/Damascus"));
                try {
                    String[] ss = selectedDate[0].split("-");
                    instance.set(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]) - 1, Integer.parseInt(ss[2]));
                } catch (Exception e) {
                    // a missing or malformed stored date leaves today's date
                }
                // The picker opens on the parsed date in that time zone and gets the same array
                // and label through a DatePickerListener in mode 1.
                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerListener(selectedDate, label, 1),
                        instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
                // Caps the picker at the current moment, so future dates cannot be chosen.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
                return;
            }
        }
    }
}

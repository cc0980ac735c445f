/*
 * Runs one field rep action on a captured string, chosen by mode. Modes 0 and 3 set a dashboard
 * filter and open the dashboard. Modes 1 and 2 record a visit outcome for the value, and any other
 * mode opens a date picker.
 */
package com.tellenor.dahab;

import callbacks.LocationTask;
// Field rep actions that take a string value, dispatched on mode.
public final class StringActionRunnable implements Runnable {
    public final int mode;
    public final FieldRepController chat;
    public final String value;

    public StringActionRunnable(FieldRepController chat, String value, int mode) {
        this.mode = mode;
        this.chat = chat;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String v = value;
                // The filter is set before openDashboard is called, so it already holds the new
                // value when the dashboard opens.
                chat.internalVisitOutcomeFilter = v;
                chat.host.openDashboard();
                return;
            }
            // Modes 1 and 2 differ only in the status string; the value is passed as the first
            // argument, with an empty third argument.
            case 1: chat.updateVisitOutcome(value, "agreed", ""); return;
            case 2: chat.updateVisitOutcome(value, "refused", ""); return;
            case 3: {
                String v = value;
                chat.internalBusinessActivityFilter = v;
                chat.host.openDashboard();
                return;
            }
            default: {
                String today = FieldRepController.threeDaysAheadKey();
                FieldRepController fieldRepController = chat;
                String value = this.value;
                // The picker starts from threeDaysAheadKey's result and gets a LocationTask built
                // with the controller, this value and mode 8.
                fieldRepController.showDatePicker(today, new LocationTask(fieldRepController, value, 8));
                return;
            }
        }
    }
}

/*
 * Reports the result of a visit update, or forwards a tab selection to MainActivity, depending on
 * which constructor built it.
 */
package com.tellenor.dahab;

/**
 * UI-thread task; in kind 0, text holds an error message, or null on success.
 */
public final class VisitUpdateTask implements Runnable {

    public final int kind;

    public final FieldRepController owner;
    public final MainActivity activity;
    public final String text;

    public VisitUpdateTask(FieldRepController owner, String text, MainActivity activity) {
        this.kind = 0;
        this.owner = owner;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
                if (text != null) {
                    UiFactory.showSnackbar(activity, text, true);
                } else {
                    UiFactory.showSnackbar(activity, "حُدّثت الزيارة ✓", false);
                    // On success the selected business is cleared before the dashboard opens.
                    owner.internalSelectedBusiness = null;
                    owner.host.openDashboard();
                }
                return;
            }
        default:
            // Kind 1 passes owner, text and activity through unchanged.
            MainActivity.fieldRepTabSelect(owner, text, activity);
        }
    }

    /**
     * Only the argument order separates this from the kind 0 constructor, and it alone selects
     * kind 1.
     */
    public VisitUpdateTask(MainActivity activity, FieldRepController owner, String text) {
        this.kind = 1;
        this.activity = activity;
        this.owner = owner;
        this.text = text;
    }
}

package com.tellenor.dahab;

/**
 * UI-thread task; in kind 0, visitCode holds an error message, or null on success.
 */
public final class VisitUpdateTask implements Runnable {

    public final int kind;

    public final FieldRepController owner;
    public final MainActivity activity;
    public final String visitCode;

    public VisitUpdateTask(FieldRepController owner, String visitCode, MainActivity activity) {
        this.kind = 0;
        this.owner = owner;
        this.visitCode = visitCode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
                String msg = visitCode;
                MainActivity act = activity;
                // A non-null message means failure: show it and stay on the visit; success clears
                // the selection and returns to the dashboard.
                if (msg != null) {
                    UiFactory.showSnackbar(act, msg, true);
                } else {
                    UiFactory.showSnackbar(act, "حُدّثت الزيارة ✓", false);
                    FieldRepController self = owner;
                    self.internalSelectedBusiness = null;
                    ((ActivityBridge) self.host).openDashboard();
                }
                return;
            }
        default:
            MainActivity.fieldRepTabSelect(owner, visitCode, activity);
        }
    }

    /**
     * Kind 1 constructor; argument order differs from the kind 0 one and selects the tab handler.
     */
    public VisitUpdateTask(MainActivity activity, FieldRepController owner, String visitCode) {
        this.kind = 1;
        this.activity = activity;
        this.owner = owner;
        this.visitCode = visitCode;
    }
}

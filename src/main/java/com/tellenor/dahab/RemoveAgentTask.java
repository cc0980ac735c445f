package com.tellenor.dahab;

public final class RemoveAgentTask implements Runnable {
    public final FieldRepContext owner;
    public final String name;
    public final MainActivity activity;
    public final long percent;


    public RemoveAgentTask(FieldRepContext owner, String name, MainActivity activity, long percent) {
        this.owner = owner;
        this.name = name;
        this.activity = activity;
        this.percent = percent;
    }

    @Override
    public final void run() {
        // A non-null name is treated as an error message: it is shown as an error snackbar and no
        // state is cleared.
        String message = name;
        MainActivity a = activity;
        if (message != null) {
            UiFactory.showSnackbar(a, message, true);
            return;
        }
        UiFactory.showSnackbar(a, "حُذف المندوب ✓ (أُزيلت نسبة " + UiFactory.formatNumber(percent) + " منشأة)", false);
        // After a successful removal the selection, pending data and records are cleared before
        // returning to the dashboard, so it does not show the removed agent.
        FieldRepContext reflector = owner;
        reflector.targetId = "";
        reflector.selected = null;
        reflector.pending = null;
        reflector.records = null;
        ActivityBridge host = (ActivityBridge) reflector.host;
        host.openDashboard();
    }
}

/*
 * Reports the result of removing an agent. It shows either the error or a success snackbar with
 * the number of merchants whose share was removed, and on success clears the owner's agent state
 * and opens the dashboard.
 */
package com.tellenor.dahab;

public final class RemoveAgentTask implements Runnable {
    public final FieldRepContext owner;
    public final String error;
    public final MainActivity activity;
    public final long unassignedCount;


    public RemoveAgentTask(FieldRepContext owner, String error, MainActivity activity, long unassignedCount) {
        this.owner = owner;
        this.error = error;
        this.activity = activity;
        this.unassignedCount = unassignedCount;
    }

    @Override
    public final void run() {
        // A non-null error is shown as an error snackbar and no state is cleared.
        if (error != null) {
            UiFactory.showSnackbar(activity, error, true);
            return;
        }
        UiFactory.showSnackbar(activity, "حُذف المندوب ✓ (أُزيلت نسبة " + UiFactory.formatNumber(unassignedCount) + " منشأة)", false);
        // Target, selection, pending data and records are cleared before openDashboard() so the
        // removed agent's data is not left on the owner.
        owner.targetId = "";
        owner.selected = null;
        owner.pending = null;
        owner.records = null;
        owner.host.openDashboard();
    }
}

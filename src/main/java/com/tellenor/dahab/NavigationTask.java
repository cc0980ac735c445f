/*
 * Runs one of three navigation steps on the activity held by an ActivityBridge host: mode 0
 * returns to the dashboard, mode 1 asks for the field rep password, and any other value signs out.
 */
package com.tellenor.dahab;

import tasks.SessionTask;

public final class NavigationTask implements Runnable {
    public final int mode;
    public final Host owner;

    public NavigationTask(Host owner, int n) {
        mode = n;
        this.owner = owner;
    }
    @Override
    public final void run() {
        int i = mode;
        if (i != 0) {
            Host host = this.owner;
            if (i != 1) {
                ((ActivityBridge) host).activity.signOut();
                return;
            } else {
                ((ActivityBridge) host).activity.showFieldRepPasswordDialog();
                return;
            }
        }
        Host host2 = this.owner;
        ActivityBridge activityHost = (ActivityBridge) host2;
        MainActivity mainActivity = activityHost.activity;
        // Blanks the field rep token, when a field rep exists, before the dashboard shows and a
        // SessionTask with mode 5 is queued on the executor.
        if (mainActivity.fieldRep != null) {
            mainActivity.fieldRep.token = "";
        }
        mainActivity.showDashboard();
        mainActivity.executor.execute(new SessionTask(5, activityHost));
    }
}

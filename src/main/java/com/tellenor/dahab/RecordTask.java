/*
 * A deferred action that passes the captured BranchRule to showOwnerMemberEditor when mode is 0,
 * and to showOwnerMemberDetails for any other mode.
 */
package com.tellenor.dahab;

public final class RecordTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final BranchRule rule;

    public RecordTask(MainActivity activity, BranchRule rule, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.rule = rule;
    }

    @Override
    public final void run() {
        // Only mode 0 breaks out to the editor call after the switch.
        switch (this.mode) {
            default:
                MainActivity.showOwnerMemberDetails(this.activity, this.rule);
                return;
            case 0:
                break;
        }
        MainActivity.showOwnerMemberEditor(this.activity, this.rule);
    }
}

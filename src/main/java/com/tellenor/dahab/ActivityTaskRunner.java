/*
 * Wraps one of two MainActivity actions as an Action that can be run later with the stored
 * activity and arguments. Kind 0 runs the offer-delete confirmation, and every other kind opens
 * owner-member details.
 */
package com.tellenor.dahab;

public final class ActivityTaskRunner implements Action {
    public final String[] args;
    public final MainActivity activity;
    public final int kind;

    public ActivityTaskRunner(MainActivity activity, String[] args, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.args = args;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.confirmOfferDelete(activity, args);
                return;
            default:
                MainActivity.showOwnerMemberDetailsById(activity, args);
                return;
        }
    }
}

/*
 * An Action that forwards two strings to one of seven static MainActivity methods chosen by mode,
 * always passing the activity first.
 */
package com.tellenor.dahab;

public final class StringPairTask2 implements Action {
    public final int mode;
    public final MainActivity activity;
    public final String first;
    public final String second;

    public StringPairTask2(MainActivity mainActivity, String first, String second, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Modes 0 to 5 each map to one method; 6 and any other value, negatives included, fall to
        // onChangePasswordSubmit. The strings are passed in stored order, first then second.
        switch (this.mode) {
            case 0:
                MainActivity.showResultAndReloadPanel(this.activity, this.first, this.second);
                return;
            case 1:
                MainActivity.signInAfterRegistration(this.activity, this.first, this.second);
                return;
            case 2:
                MainActivity.sendApplicationReply(this.activity, this.first, this.second);
                return;
            case 3:
                MainActivity.setBarSubtitle(this.activity, this.first, this.second);
                return;
            case 4:
                MainActivity.setAdminRewardStatus(this.activity, this.first, this.second);
                return;
            case 5:
                MainActivity.redeemOfferWithCode(this.activity, this.first, this.second);
                return;
            default:
                MainActivity.onChangePasswordSubmit(this.activity, this.first, this.second);
                return;
        }
    }
}

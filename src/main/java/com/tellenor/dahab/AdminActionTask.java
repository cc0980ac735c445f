package com.tellenor.dahab;

public final class AdminActionTask implements Action {
    public final MainActivity activity;

    public final String first;

    public final String second;

    public final String third;
    public final int mode;

    public AdminActionTask(MainActivity activity, String first, String second, String third, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // The mode picks the call: 0 is the account status dialog, 1 is the password reset dialog,
        // 2 is transaction reversal, and anything else is the generic admin action. All three
        // strings pass through in the same order.
        switch (this.mode) {
            default:
                MainActivity.submitAdminAction(this.activity, this.first, this.second, this.third);
                return;
            case 0:
                MainActivity.showAccountStatusDialog(this.activity, this.first, this.second, this.third);
                return;
            case 1:
                MainActivity.runResetPasswordDialog(this.activity, this.first, this.second, this.third);
                return;
            case 2:
                break;
        }
        MainActivity.reverseTransactionFromAdminPanel(this.activity, this.first, this.second, this.third);
    }
}

/*
 * An Action that forwards a MainActivity and a string argument to one of seven static MainActivity
 * handlers chosen by id when run, so one class can stand for many deferred actions; ids 0 to 5
 * each map to a single handler.
 */
package com.tellenor.dahab;

public final class MainActivityRunnable implements Action
{
    public final int id;
    public final MainActivity activity;
    public final String mode;

    public MainActivityRunnable(MainActivity activity, String mode, int id)
    {
        this.id = id;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run()
    {
        switch (this.id)
        {
            case 0:
                MainActivity.submitResetPassword(this.activity, this.mode);
                break;
            case 1:
                MainActivity.lookUpReferralCode(this.activity, this.mode);
                break;
            case 2:
                MainActivity.callFunctionNamed(this.activity, this.mode);
                break;
            case 3:
                MainActivity.chooseMapProvider(this.activity, this.mode);
                break;
            case 4:
                MainActivity.showAboutInfo(this.activity, this.mode);
                break;
            case 5:
                MainActivity.sendFeedbackText(this.activity, this.mode);
                break;
            case 6:
            // Id 6 and any unknown id both run the version check.
            default:
                MainActivity.checkAppVersion(this.activity, this.mode);
        }
    }
}

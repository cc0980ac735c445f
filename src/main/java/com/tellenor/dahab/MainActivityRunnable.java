package com.tellenor.dahab;

/**
 * Dispatches one of seven MainActivity actions by id, passing the stored mode; any id outside 0..5
 * runs the same action as 6.
 */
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
        // The id must match the case order below; reordering cases changes which action an
        // existing caller triggers.
        switch (this.id)
        {
            case 0:
                MainActivity.submitResetPassword(this.activity, this.mode);
                break;
            case 1:
                MainActivity.runActionOne(this.activity, this.mode);
                break;
            case 2:
                MainActivity.runActionTwo(this.activity, this.mode);
                break;
            case 3:
                MainActivity.runActionThree(this.activity, this.mode);
                break;
            case 4:
                MainActivity.runActionFour(this.activity, this.mode);
                break;
            case 5:
                MainActivity.runActionFive(this.activity, this.mode);
                break;
            case 6:
            default:
                MainActivity.runActionSix(this.activity, this.mode);
        }
    }
}

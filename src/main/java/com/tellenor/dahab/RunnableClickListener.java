/*
 * A click listener around a Runnable, where the mode sets what happens before or instead of
 * running it: click feedback, a vibration tap, nothing, or a MainActivity handler that receives
 * the Runnable and the view.
 */
package com.tellenor.dahab;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(Runnable runnable, int mode) {
        this.mode = mode;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            // Modes 0, 1, 3 and 4 behave the same way: click feedback, then the action.
            case 0:
                RewardsUtils.clickFeedback(view);
                this.action.run();
                return;
            case 1:
                RewardsUtils.clickFeedback(view);
                this.action.run();
                return;
            case 2:
                // Mode 2 uses the vibration tap instead of click feedback.
                RewardsUtils.vibrateTap(view);
                this.action.run();
                return;
            case 3:
                RewardsUtils.clickFeedback(view);
                this.action.run();
                return;
            case 4:
                RewardsUtils.clickFeedback(view);
                this.action.run();
                return;
            case 5:
                // Modes 5 to 7 do not run the action directly; they hand it to a MainActivity
                // method along with the view.
                MainActivity.onActionClick(this.action, view);
                return;
            case 6:
                MainActivity.onInviteLinkClick(this.action, view);
                return;
            case 7:
                MainActivity.inviteCodeClick(this.action, view);
                return;
            // Mode 8 and any unlisted value run the action with no feedback.
            case 8:
                this.action.run();
                return;
            default:
                this.action.run();
                return;
        }
    }
}

/*
 * Bundles several MainActivity callbacks into one object chosen by the integer kind. run()
 * dispatches a job, onComplete routes a finished ReviewTask, and onLocation forwards a location
 * result. The activity is passed to static MainActivity helpers, except in run()'s default, which
 * calls loadWorkspace on the instance.
 */
package com.tellenor.dahab;

import tasks.ReviewTask;
import tasks.TaskCompleteListener;

public final class AdminRewardsLoadTask implements Action, TaskCompleteListener, LocationCallback {
    public final int kind;
    public final MainActivity activity;

    public AdminRewardsLoadTask(final MainActivity act, final int kind) {
        this.kind = kind;
        this.activity = act;
    }

    @Override
    public void onLocation(android.location.Location location, String error) {
        // Forwards the location or error unchanged, whatever kind this object holds.
        MainActivity.onLocationResult(activity, location, error);
    }

    @Override
    public void onComplete(ReviewTask task) {
        // Only kind 4 goes to the review handler; every other kind, including those meant for
        // run(), treats the task as a token result to keep and upload.
        switch (kind) {
            case 4:
                MainActivity.onReviewRequestDone(activity, task);
                break;
            default:
                MainActivity.keepAndUploadFcmToken(activity, task);
                break;
        }
    }

    @Override
    public void run() {
        // Kinds 4, 6 and 8, and any value not listed, fall to default and reload the workspace
        // through the instance method.
        switch (kind) {
            case 0:
                MainActivity.loadFirstWorkspace(activity);
                break;
            case 1:
                MainActivity.onCancelBusinessRegistrationConfirmed(activity);
                break;
            case 2:
                MainActivity.loadAdminAccountsAndRewards(activity);
                break;
            case 3:
                MainActivity.reloadProfile(activity);
                break;
            case 5:
                MainActivity.reloadMerchantPanelIfShown(activity);
                break;
            case 7:
                MainActivity.invokeShowAnnouncementsSheet(activity);
                break;
            case 9:
                MainActivity.runStartupChecks(activity);
                break;
            case 10:
                MainActivity.addMerchantRedeemCard(activity);
                break;
            default:
                activity.loadWorkspace();
                break;
        }
    }
}

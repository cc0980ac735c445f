package com.tellenor.dahab;

/**
 * Runnable routing an index to one MainActivity static step; any index outside 0–28 runs
 * runNavPanel, so adding a case changes what that index does.
 */
public final class MainActivityRunner implements Runnable {

    public final int index;
    public final MainActivity activity;

    public MainActivityRunner(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (index) {
        case 0:
            MainActivity.runAuthenticationPanel(activity);
            return;
        case 1:
            MainActivity.runDashboardPanel(activity);
            return;
        case 2:
            MainActivity.runCreateColumn(activity);
            return;
        case 3:
            MainActivity.runAuthPanel(activity);
            return;
        case 4:
            MainActivity.runTeamPanel(activity);
            return;
        case 5:
            MainActivity.runPointsPanel(activity);
            return;
        case 6:
            MainActivity.runProfilePanel(activity);
            return;
        case 7:
            MainActivity.runAccountPanel(activity);
            return;
        case 8:
            MainActivity.runAdminPanel(activity);
            return;
        case 9:
            MainActivity.runAdminRefresh(activity);
            return;
        case 10:
            MainActivity.runAdminReload(activity);
            return;
        case 11:
            MainActivity.onOwnerTeamClick(activity);
            return;
        case 12:
            MainActivity.runAdminUpdate(activity);
            return;
        case 13:
            MainActivity.runAdminRender(activity);
            return;
        case 14:
            MainActivity.runFieldRepPanel(activity);
            return;
        case 15:
            MainActivity.runDrawsPanel(activity);
            return;
        case 16:
            MainActivity.runAdminClose(activity);
            return;
        case 17:
            MainActivity.runCommunityPanel(activity);
            return;
        case 18:
            MainActivity.runMerchantAdminPanel(activity);
            return;
        case 19:
            MainActivity.runAdminWarn(activity);
            return;
        case 20:
            MainActivity.runBuildBar3(activity);
            return;
        case 21:
            MainActivity.runBuildBar4(activity);
            return;
        case 22:
            MainActivity.runBuildBar5(activity);
            return;
        case 23:
            MainActivity.runMerchantPointsPanel(activity);
            return;
        case 24:
            MainActivity.runApplyAccentButton(activity);
            return;
        case 25:
            MainActivity.runAdminSync(activity);
            return;
        case 26:
            MainActivity.runTermsPanel(activity);
            return;
        case 27:
            MainActivity.runAdminPanelUsers(activity);
            return;
        case 28:
            MainActivity.runPendingTask(activity);
            return;
        default:
            MainActivity.runNavPanel(activity);
            return;
        }
    }
}

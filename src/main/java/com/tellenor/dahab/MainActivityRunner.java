/*
 * Wraps one MainActivity static step as a Runnable, so a single step can be passed wherever a
 * Runnable is expected. run calls exactly one step with the stored activity and returns, keeping
 * no state between runs.
 */
package com.tellenor.dahab;

/**
 * Runnable routing an index to one MainActivity static step; any index outside 0–28 runs
 * showMenu, so adding a case changes what that index does.
 */
public final class MainActivityRunner implements Runnable {

    /**
     * Set once in the constructor; it is a position in the switch below, so changing the numbering
     * changes what every existing runner built with that number does.
     */
    public final int index;
    public final MainActivity activity;

    /**
     * The activity is stored as given and passed unchanged to the chosen step; the runner itself
     * never inspects it.
     */
    public MainActivityRunner(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each case returns right after its call, so exactly one step runs per invocation of run.
        switch (index) {
        case 0:
            MainActivity.runSignInPanel(activity);
            return;
        case 1:
            MainActivity.runDashboardPanel(activity);
            return;
        case 2:
            MainActivity.buildShellColumn(activity);
            return;
        case 3:
            MainActivity.runRegistrationPanel(activity);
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
            MainActivity.reloadAdminAccountOrTab(activity);
            return;
        case 13:
            MainActivity.redrawAdminPanelAfterSync(activity);
            return;
        case 14:
            MainActivity.runFieldRepPanel(activity);
            return;
        case 15:
            MainActivity.runDrawsPanel(activity);
            return;
        case 16:
            MainActivity.closeAdminAccountDetail(activity);
            return;
        case 17:
            MainActivity.runCommunityPanel(activity);
            return;
        case 18:
            MainActivity.showMerchantAccountsOnly(activity);
            return;
        case 19:
            MainActivity.warnAdminActionIsLogged(activity);
            return;
        case 20:
            MainActivity.buildAppBar(activity);
            return;
        case 21:
            MainActivity.buildOfflineOverlay(activity);
            return;
        case 22:
            MainActivity.buildLinksBar(activity);
            return;
        case 23:
            MainActivity.addMerchantAwardCard(activity);
            return;
        case 24:
            MainActivity.markMenuForUpdate(activity);
            return;
        case 25:
            MainActivity.loadAdminListsAndRedraw(activity);
            return;
        case 26:
            MainActivity.runTermsPanel(activity);
            return;
        case 27:
            MainActivity.openAdminAccountsTab(activity);
            return;
        case 28:
            // The highest numbered case; any index from 29 upward reaches the default branch.
            MainActivity.runPendingTask(activity);
            return;
        default:
            MainActivity.showMenu(activity);
            return;
        }
    }
}

/*
 * Wraps one MainActivity action in a Runnable so it can be posted or executed later, picking the
 * action from an integer mode fixed at construction. run() is a single switch. Modes 0 through 24
 * pass the stored activity to static MainActivity helpers, and modes 25 to 27 call instance
 * methods on it. Every other value calls onNetworkLost.
 */
package com.tellenor.dahab;

/** Activity actions selected by index; each runs on whichever thread runs this task. */
public final class MainActivityTask implements Runnable {
    /**
     * Final, so a given instance always dispatches to the same action. Only 0 to 27 select a
     * specific case; any other value reaches the default branch.
     */
    public final int mode;
    /**
     * The one argument every action receives: the static helpers take it as a parameter, and the
     * instance-method cases call through it.
     */
    public final MainActivity activity;

    /** @param mode which activity action to run (see the switch in run()). */
    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                MainActivity.retryNetworkProbe(activity);
                return;
            case 1:
                MainActivity.hideNetworkOverlay(activity);
                return;
            case 2:
                MainActivity.recheckServer(activity);
                return;
            case 3:
                MainActivity.loadSupportTickets(activity);
                return;
            case 4:
                MainActivity.openChangePassword(activity);
                return;
            case 5:
                MainActivity.stopOfflinePulse(activity);
                return;
            case 6:
                MainActivity.showMerchantPanelOffline(activity);
                return;
            case 7:
                MainActivity.loadLinksAndMapApps(activity);
                return;
            case 8:
                MainActivity.afterPasswordChanged(activity);
                return;
            case 9:
                MainActivity.enterDashboard(activity);
                return;
            case 10:
                MainActivity.addShellCards(activity);
                return;
            case 11:
                MainActivity.fitContentHeight(activity);
                return;
            case 12:
                MainActivity.renderSavedAccounts(activity);
                return;
            case 13:
                MainActivity.requestPushTokenAndNotifications(activity);
                return;
            case 14:
                MainActivity.pickNewTicketImage(activity);
                return;
            case 15:
                MainActivity.reloadSupportTickets(activity);
                return;
            case 16:
                MainActivity.renderNewTicketImageBox(activity);
                return;
            case 17:
                MainActivity.openTransferDialog(activity);
                return;
            case 18:
                MainActivity.closeTicketPage(activity);
                return;
            case 19:
                MainActivity.addSocialLinks(activity);
                return;
            case 20:
                MainActivity.showMapProviderChoice(activity);
                return;
            case 21:
                MainActivity.loadSavedMapProvider(activity);
                return;
            case 22:
                MainActivity.loadMapProviderIfNeeded(activity);
                return;
            case 23:
                MainActivity.addTipCard(activity);
                return;
            case 24:
                MainActivity.addHeaderAdCard(activity);
                return;
            case 25:
                activity.showDashboard();
                return;
            // Modes 25 and 26 both end in showDashboard, so either index gives the same result.
            case 26:
                activity.showDashboard();
                return;
            case 27:
                activity.onNetworkBack();
                return;
            // Any mode outside 0 to 27, negative values included, lands here and calls
            // onNetworkLost rather than throwing. For example, mode 28 or -1 both trigger the
            // network-lost handling.
            default:
                activity.onNetworkLost();
                return;
        }
    }
}
